/*
 * Edits which router events send e-mail notifications: three checkboxes map to the
 * LOG_USERLOGINFO, LOG_WIRELESSWARN and LOG_FWUPGRADE log-option fields in the shared
 * RouterSettings instance. Each change or tap first checks whether a sender address
 * (SMTP_EMAIL_ADDR) is stored. Without one, taps open RouterSenderEmailPage instead of changing a
 * setting. onCreate must run first: it loads the current device that initView reads, builds the
 * view and then attaches listeners. onResume re-reads the fields so the boxes match RouterSettings
 * whenever the page resumes.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.RouterInfo;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.util.Loger;

public class RouterNotificationNewPage extends PageView {

	private CheckBox chkNewDeviceConnected;
	private CheckBox chkDeviceFailLogin;
	private CheckBox chkNewFirmware;
    private RelativeLayout rSenderEmail;
    private RelativeLayout rNewDeviceConnected;
    private RelativeLayout rDeviceFailLogin;
    private RelativeLayout rNewFirmware;
    /**
     * Kept for RouterSettings and for starting the sender page; on a tablet it is also cast to
     * MainActivityForPad.
     */
    private Context context;
    
    /**
     * Router selected in DeviceProvider; set in onCreate, and its model decides whether the
     * failed-connection row is shown.
     */
    private AdvancedDevice mDevice;
	
	public RouterNotificationNewPage(Context c, AttributeSet attrs,
			int layoutResourceId) {
		super(c, attrs, layoutResourceId);
        context = c;
	}

	public RouterNotificationNewPage(Context c) {
		super(c);
        context = c;
	}

	public RouterNotificationNewPage(Context c, AttributeSet attrs) {
		super(c, attrs);
        context = c;
	}
    
    /**
     * Order matters: initView reads mDevice, and setListener needs the checkboxes that initView
     * finds. The updateView call inside initView runs before any listener exists, so loading the
     * stored values writes nothing back.
     */
    @Override
    public void onCreate() {
        mDevice = DeviceProvider.getInstance().getCurrentDevice();
        initView();
        setListener();
        RouterSettings.Instance().setCurrentContext(context);
    }
    
    /**
     * updateView here runs with listeners attached. A box whose state changes goes through its
     * change listener and, if a sender address is set, is written back with the same value while
     * the e-mail status is set to "1".
     */
    @Override
    public void onResume() {
        super.onResume();
        RouterSettings.Instance().setCurrentContext(context);
        updateView();
    }

    private void setListener() {
        // With a sender address present, any change turns the router's e-mail notification status
        // on ("1") and stores "1" or "0" for LOG_USERLOGINFO; with no address the change is not
        // stored at all.
        chkNewDeviceConnected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                    RouterInfo.getInstance().setEmailNotificationStatus("1");
                    if(isChecked)
                        RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_USERLOGINFO, "1");
                    else
                        RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_USERLOGINFO, "0");
                }
            }
        });
        
        // Runs after the box has already toggled itself. With no sender address the toggle is not
        // saved and the sender page opens instead; the box shows the stored value again at the
        // next updateView.
        chkNewDeviceConnected.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                    startSenderEmailPage();
                }
            }
        });
        
        // Same pattern as above, for the LOG_WIRELESSWARN field behind the failed-connection box.
        chkDeviceFailLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                    RouterInfo.getInstance().setEmailNotificationStatus("1");
                    if(isChecked)
                        RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_WIRELESSWARN, "1");
                    else
                        RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_WIRELESSWARN, "0");
                }
            }
        });
        
        chkDeviceFailLogin.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                    startSenderEmailPage();
                }
            }
        });
        
        // Same pattern, for LOG_FWUPGRADE behind the firmware-available box.
        chkNewFirmware.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                    RouterInfo.getInstance().setEmailNotificationStatus("1");
                    if(isChecked)
                        RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_FWUPGRADE, "1");
                    else
                        RouterSettings.Instance().setLogOptField(RouterSettings.LogOptFields.LOG_FWUPGRADE, "0");
                }
            }
        });
        
        chkNewFirmware.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                    startSenderEmailPage();
                }
            }
        });
        
        rSenderEmail.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startSenderEmailPage();
            }
        });
        
        // A row tap toggles its box only when a sender address exists, which fires that box's
        // change listener; otherwise it opens the sender page and leaves the box as it is.
        rNewDeviceConnected.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                        startSenderEmailPage();
                    }else{
                        chkNewDeviceConnected.setChecked(!chkNewDeviceConnected.isChecked());
                    }
                }
            });
        
        rDeviceFailLogin.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                        startSenderEmailPage();
                    }else{
                        chkDeviceFailLogin.setChecked(!chkDeviceFailLogin.isChecked());
                    }
                }
            });
        
        rNewFirmware.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(RouterSettings.Instance().getEmailField(RouterSettings.EmailFields.SMTP_EMAIL_ADDR).equals("")){
                        startSenderEmailPage();
                    }else{
                        chkNewFirmware.setChecked(!chkNewFirmware.isChecked());
                    }
                }
            });
        
    }
    
	private void initView() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.router_notification_new, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(view, layoutParams);
		// On a tablet the context must be a MainActivityForPad, or this cast throws.
		if(DeviceInfo.isTablet(context)){
            ((MainActivityForPad)context).setNavigatorBarVisible(false);
        }
        // Looked up on the page itself, which finds the views because the inflated layout was
        // added just above.
        chkNewDeviceConnected = (CheckBox) findViewById(R.id.router_device_connected);
        chkDeviceFailLogin = (CheckBox) findViewById(R.id.router_failed_connect);
        chkNewFirmware=(CheckBox) findViewById(R.id.router_firmware_available);
        rSenderEmail = (RelativeLayout) findViewById(R.id.router_view_notification);
        rNewDeviceConnected = (RelativeLayout) findViewById(R.id.router_device_connected_layout);
        Loger.d("Temp", mDevice.getDeviceModel());
        rDeviceFailLogin = (RelativeLayout) findViewById(R.id.router_failed_connect_layout);
        // The DIR-140L model gets no failed-connection row; every other model shows it.
        if(mDevice.getDeviceModel().equals("DIR-140L")){
                rDeviceFailLogin.setVisibility(View.GONE);   
        }else{
            rDeviceFailLogin.setVisibility(View.VISIBLE);
        }
        rNewFirmware = (RelativeLayout) findViewById(R.id.router_firmware_available_layout);
        updateView();
	}
    
    /**
     * A box is checked only when its field equals "1"; any other value leaves it unchecked.
     */
    private void updateView(){
        if(RouterSettings.Instance().getLogOptField(RouterSettings.LogOptFields.LOG_USERLOGINFO).equals("1")){
            chkNewDeviceConnected.setChecked(true);
        }else{
            chkNewDeviceConnected.setChecked(false);
        }
        if(RouterSettings.Instance().getLogOptField(RouterSettings.LogOptFields.LOG_WIRELESSWARN).equals("1")){
            chkDeviceFailLogin.setChecked(true);
        }else{
            chkDeviceFailLogin.setChecked(false);
        }
        if(RouterSettings.Instance().getLogOptField(RouterSettings.LogOptFields.LOG_FWUPGRADE).equals("1")){
            chkNewFirmware.setChecked(true);
        }else{
            chkNewFirmware.setChecked(false);
        }
    }
    
    /**
     * Builds a new sender-address page with this page's context and hands it to startPage.
     */
    private void startSenderEmailPage(){
        startPage(new RouterSenderEmailPage(context));
    }

}
