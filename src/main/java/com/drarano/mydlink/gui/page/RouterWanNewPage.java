/*
 * Shows the router's WAN address and lets the user turn remote web access on or off and pick its
 * HTTP port from four fixed values. onCreate builds the views from the values held in the
 * RouterSettings singleton, then attaches listeners. Every user change is written straight back
 * into that singleton, and the on/off status also into RouterInfo; this class sends nothing
 * anywhere itself. Turning access on reveals the port row and opens a port dialog. Choosing a port
 * there updates the stored field and the hint text, then closes the dialog.
 */
package com.drarano.mydlink.gui.page;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.RouterInfo;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.util.Loger;

/**
 * @Title: RouterWanNewPage.java
 * @Description:  路由器--Wan口设置---远程控制
 */
public class RouterWanNewPage extends PageView {


    /**
     * Shows the WAN IP followed by " : " and the selected port, and is rewritten each time a port
     * is chosen in the dialog.
     */
    private TextView    txtWanIpHint;
    private TextView    txtPortSettingHint;
    private CheckBox    chkRemoteEnable;
    private ImageView   imgPortSetting;
    private RelativeLayout rPortSetting ;
    private RelativeLayout rRemoteEnable ;
    /**
     * Kept from the constructor and used for the settings singleton, the tablet check and as the
     * owner of the port dialog.
     */
    private Context     context;

    public RouterWanNewPage(Context context) {
        super(context);
        this.context = context ;
    }

    public RouterWanNewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context ;
    }

    public RouterWanNewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context ;
    }

    /**
     * initView must run before setListener. initView sets the checkbox from stored settings while
     * no listener is attached, so that first setChecked neither rewrites the setting nor pops up
     * the port dialog.
     */
    @Override
    public void onCreate() {
        initView();
        setListener();
        RouterSettings.Instance().setCurrentContext(context);
    }

    private void setListener() {
        chkRemoteEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Fires both on direct taps and on the toggle done by rRemoteEnable. Checking stores
            // "true" for WAN HTTP access, shows the port row and icon, and opens the port dialog
            // at once. Unchecking stores "false" and hides them with GONE, so they take no layout
            // space.
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(isChecked){

                    RouterInfo.getInstance().setRemoteAccessStatus(getResources().getString(R.string.on));
                    RouterSettings.Instance().setAdminField(RouterSettings.AdminFields.WEB_SERVER_ALLOW_WAN_HTTP, "true");

                    rPortSetting.setVisibility(View.VISIBLE);
                    imgPortSetting.setVisibility(View.VISIBLE);

                    showRemoteControlPortList();
                }else{
                    RouterInfo.getInstance().setRemoteAccessStatus(getResources().getString(R.string.off));
                    RouterSettings.Instance().setAdminField(RouterSettings.AdminFields.WEB_SERVER_ALLOW_WAN_HTTP, "false");

                    rPortSetting.setVisibility(View.GONE);
                    imgPortSetting.setVisibility(View.GONE);
                }
            }
        });

        rPortSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoteControlPortList();
            }
        });

        // Tapping the whole row flips the checkbox, which in turn runs the checked-change listener
        // above.
        rRemoteEnable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chkRemoteEnable.setChecked (!chkRemoteEnable.isChecked());
            }
        });
    }

    /**
     * Fills the views from RouterSettings. With no stored WAN port the hint falls back to port 80,
     * giving for example "IP : 80".
     */
    private void initView() {
        final View page = LayoutInflater.from(getContext()).inflate(
                R.layout.router_wan, null);
        addView(page,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        txtWanIpHint = (TextView) findViewById(R.id.txtWanIpHint);
        txtPortSettingHint = (TextView) findViewById(R.id.txtPortSettingHint);
        rPortSetting = (RelativeLayout) findViewById(R.id.rPortSetting);
        rRemoteEnable = (RelativeLayout) findViewById(R.id.rRemoteEnable);
        imgPortSetting = (ImageView) findViewById(R.id.imgPortSetting);
        chkRemoteEnable = (CheckBox) findViewById(R.id.chkRemoteEnable);


        txtWanIpHint.setText(RouterSettings.Instance().getInternetField(RouterSettings.InternetFields.IP_ADDRESS));

        String selectPort = RouterSettings.Instance().getAdminField(RouterSettings.AdminFields.WEB_SERVER_WAN_PORT_HTTP);
        if(null == selectPort){
            selectPort = "80";
        }
        txtPortSettingHint.setText(RouterSettings.Instance().getInternetField(RouterSettings.InternetFields.IP_ADDRESS) + " : " + selectPort);

        // Only the exact string "true" turns remote access on; any other value leaves the box
        // unchecked and the port row hidden.
        if(RouterSettings.Instance().getAdminField(RouterSettings.AdminFields.WEB_SERVER_ALLOW_WAN_HTTP).equals("true")) {

            chkRemoteEnable.setChecked(true);
            rPortSetting.setVisibility(View.VISIBLE);
            imgPortSetting.setVisibility(View.VISIBLE);

        }else{
            chkRemoteEnable.setChecked(false);
            rPortSetting.setVisibility(View.GONE);
            imgPortSetting.setVisibility(View.GONE);
        }

        // On a tablet the hosting context is cast to MainActivityForPad to hide its navigator bar,
        // so on tablets this page must be hosted by that activity.
        if (DeviceInfo.isTablet(context)) {
            ((MainActivityForPad) getContext()).setNavigatorBarVisible(false);
        }
    }


    /**
     * Builds a fresh popup dialog on each call, marks the radio button for the stored port and
     * wires the four rows. The dialog is shown only while isPageViewShow reports the page alive,
     * yet its views are still looked up and wired either way.
     */
    private void showRemoteControlPortList(){
        final Dialog dialog = new Dialog(context,R.style.popupDialog);
        dialog.setContentView(R.layout.remotecontrolportlist);
        if (isPageViewShow()) {
            dialog.show();
        }


        Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Port choices in row order: index 0 belongs to itemone/one, index 1 to itemtwo/two, and
        // so on, and each row handler uses its own index.
        final String[] ListStr = { "80", "88", "1080", "8080" };

        final RadioButton one = (RadioButton) dialog.getWindow().findViewById(R.id.one);
        final RadioButton two = (RadioButton) dialog.getWindow().findViewById(R.id.two);
        final RadioButton three = (RadioButton) dialog.getWindow().findViewById(R.id.three);
        final RadioButton four = (RadioButton) dialog.getWindow().findViewById(R.id.four);

        // A missing port means 80. A stored value outside the four choices, such as 8443, matches
        // no case, so no radio button starts checked.
        String portString = RouterSettings.Instance().getAdminField(RouterSettings.AdminFields.WEB_SERVER_WAN_PORT_HTTP);
        int selectPort;
        if(portString == null){
            selectPort = 80;
        }else{
            selectPort = Integer.valueOf(portString);
        }
        switch(selectPort){
            case 80:
                one.setChecked(true);
                break;
            case 88:
                two.setChecked(true);
                break;
            case 1080:
                three.setChecked(true);
                break;
            case 8080:
                four.setChecked(true);
                break;
        }


        RelativeLayout itemone = (RelativeLayout)dialog.getWindow().findViewById(R.id.itemone);
        RelativeLayout itemtwo = (RelativeLayout)dialog.getWindow().findViewById(R.id.itemtwo);
        RelativeLayout itemthree = (RelativeLayout)dialog.getWindow().findViewById(R.id.itemthree);
        RelativeLayout itemfour = (RelativeLayout)dialog.getWindow().findViewById(R.id.itemfour);

        // Each row handler stores its port and refreshes the hint; choosing the second row, for
        // example, writes "88" and shows "IP : 88". It then checks its own button, clears the
        // other three by hand and dismisses the dialog.
        itemone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RouterSettings.Instance().setAdminField(RouterSettings.AdminFields.WEB_SERVER_WAN_PORT_HTTP, ListStr[0]);
                txtPortSettingHint.setText(RouterSettings.Instance().getInternetField(RouterSettings.InternetFields.IP_ADDRESS) + " : " + ListStr[0]);

                one.setChecked(true);
                two.setChecked(false);
                three.setChecked(false);
                four.setChecked(false);

                dialog.dismiss();
            }
        });

        itemtwo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RouterSettings.Instance().setAdminField(RouterSettings.AdminFields.WEB_SERVER_WAN_PORT_HTTP, ListStr[1]);
                txtPortSettingHint.setText(RouterSettings.Instance().getInternetField(RouterSettings.InternetFields.IP_ADDRESS) + " : " + ListStr[1]);

                two.setChecked(true);
                one.setChecked(false);
                three.setChecked(false);
                four.setChecked(false);

                dialog.dismiss();
            }
        });

        itemthree.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RouterSettings.Instance().setAdminField(RouterSettings.AdminFields.WEB_SERVER_WAN_PORT_HTTP, ListStr[2]);
                txtPortSettingHint.setText(RouterSettings.Instance().getInternetField(RouterSettings.InternetFields.IP_ADDRESS) + " : " + ListStr[2]);

                three.setChecked(true);
                one.setChecked(false);
                two.setChecked(false);
                four.setChecked(false);

                dialog.dismiss();
            }
        });

        itemfour.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RouterSettings.Instance().setAdminField(RouterSettings.AdminFields.WEB_SERVER_WAN_PORT_HTTP, ListStr[3]);
                txtPortSettingHint.setText(RouterSettings.Instance().getInternetField(RouterSettings.InternetFields.IP_ADDRESS) + " : " + ListStr[3]);

                four.setChecked(true);
                one.setChecked(false);
                two.setChecked(false);
                three.setChecked(false);

                dialog.dismiss();
            }
        });
    }

    /**
     * Reports whether the dialog may be shown: false when there is no context, otherwise the
     * page's isAlive() state, which is also logged.
     */
    private boolean isPageViewShow(){
        boolean isToService = false;
        if (null == getContext()) {
            isToService = false;
        } else {
            Loger.d("relayDuration=" + isAlive());
            isToService = isAlive();
        }
        return isToService;
    }
}
