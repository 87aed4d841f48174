/*
 * Shows a router's status screen: it opens a tunnel to the selected device, builds a
 * RouterController over it, loads all router settings, and fills the speed, WAN, wireless, device
 * count and log views from the RouterSettings singleton. Control runs from onResume to
 * startConnect, then through the tunnel listener (onEvent, then tunnelHandler) to connectTunnel
 * and loadAllSettingsAsync, whose events reach routerHandler and finally updateViews. Shared
 * objects are read from and written to the host's getData/setData store. Each long step shows
 * progressDialog and arms a command timeout through commandHandler; if the dialog is still up when
 * it fires, or on a router or tunnel error, a reconnect dialog offers to retry or leave. Reboot
 * and discard actions pass through confirm dialogs, and the router calls for them run on worker
 * threads.
 */
package ui.router;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import app.tracking.Analytics;
import app.connection.GlobalState;
import app.device.Device;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.liveview.DeviceUtils;
import app.log.AppLog;
import app.device.DeviceInfo;
import app.net.ServerConfig;
import app.router.RouterController;
import app.router.RouterController.RouterEvent;
import app.router.RouterSettings;
import app.router.RouterSettings.AdminField;
import app.router.RouterSettings.DhcpClientField;
import app.router.RouterSettings.EmailField;
import app.router.RouterSettings.InternetField;
import app.router.RouterSettings.LogField;
import app.router.RouterSettings.RouterField;
import app.router.RouterSettings.Wireless24Field;
import app.router.RouterSettings.Wireless5Field;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import app.tunnel.TunnelManager.ConnInfo;
import app.tunnel.TunnelManager.TunnelResult;
import app.wifi.WifiUtil;
import config.LiteConfig;

import java.text.DecimalFormat;
import java.util.List;

public class RouterStatusFragment extends BottomBarFragment implements TunnelListener{
  /**
   * Tag passed as the first argument of every AppLog call in this class.
   */
  private String logTag18 = "RTStatusFgmt";
  protected TunnelManager tunnelManager;
  protected RouterController routerController;
  protected Handler routerHandler,tunnelHandler;
  /**
   * Starts true so the first onResume connects; onPause sets it again so each later resume either
   * reconnects or redraws.
   */
  protected boolean needsRefresh = true;
  
  protected DialogView progressDialog, rebootProgressDialog;
  protected CustomDialog reconnectDialog,airplaneDialog,resetDialog,rebootConfirmDialog,rebootDialog;
  
  protected DeviceInfo currentDevice;
  protected List deviceFeatures;
  protected TextView uploadSpeedValue,downloadSpeedValue,ipAddressText,httpAccessText,uploadSpeedUnit,downloadSpeedUnit,lanAddressText,wirelessStaText,wirelessSsidText,deviceCountText,logStatusText,deviceNameText;
  protected ImageView wirelessIcon,deviceImage;
  protected Button resetButton,rebootButton;
  protected LinearLayout refreshLayout;
  protected RelativeLayout wanLayout,lanLayout,deviceListLayout,notifySettingLayout,topLayout,middleLayout;
  protected BottomBarConfig bottomBarConfig;
  /**
   * Set only when routerHandler receives CONNECT_SUCCESS; until then the WAN, refresh, LAN, device
   * list and notify rows ignore taps, and onResume reconnects instead of redrawing.
   */
  protected boolean routerConnected = false;
  /**
   * Once set by startReboot or saveAndReboot, showReconnectDialog returns early, so connection
   * errors during a reboot do not pop the reconnect dialog.
   */
  protected boolean rebooting=false;
  protected final String defaultTimeoutSeconds = "60";
  /**
   * Used twice: as the length of the reboot timeout dialog (90 * 1000 = 90000 ms) and as the
   * number written into the reboot messages in place of "60".
   */
  protected final int rebootWaitSeconds = 90;

  /** Message code of the command timeout check; when it arrives while the progress dialog is still showing, the reconnect dialog is shown */
  public final int commandCheckWhat = 99;

  /**
   * Receives the message posted by commandTimeoutTask; it acts only if progressDialog is still
   * displayed, meaning no router or tunnel event has dismissed it since the timeout was armed.
   */
  protected Handler commandHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      try {
        if (msg.what != commandCheckWhat) return;
        AppLog.i(logTag18, "handleMessage", "Trace: ### Received COMMAND_CHECK_TIMEOUT");
        if (progressDialog == null || !progressDialog.isDisplayed()) return;
        // Drops any timeout armed again after this one was posted, so the reconnect dialog is not
        // raised a second time by a stale deadline.
        commandHandler.removeCallbacks(commandTimeoutTask);
        dismissProgress();
        showReconnectDialog();
        AppLog.v(logTag18, "handleMessage", "Trace: Command timeout, do reconnect or not");
      } catch (Exception e) {
        e.printStackTrace();
        AppLog.e(logTag18, "handleMessage", e.getMessage());
      }
    }
  };

  /**
   * Posted with a delay by scheduleCommandTimeout; it only turns the deadline into a
   * commandCheckWhat message, so the check itself runs in commandHandler.
   */
  protected Runnable commandTimeoutTask = new Runnable() {
    @Override
    public void run() {
      Message msg = Message.obtain();
      msg.what = commandCheckWhat;
      commandHandler.sendMessage(msg);
    }
  };

  /**
   * Shows at most one reconnect dialog at a time, and none while a reboot is in progress; the
   * dialog cannot be cancelled with the back key, so the user must pick leave or reconnect.
   */
  protected void showReconnectDialog() {
    if (reconnectDialog != null && reconnectDialog.isShowing()) return;
    if (rebooting) return;
    String leftText = getString(R.string.str_cancel);
    String rightText = getString(R.string.str_reconnect);
    reconnectDialog = ((HostActivity) getActivity()).showConfirmDialog(
        getString(R.string.app_name), getString(R.string.str_connect_error),
        leftText, rightText, new CustomDialog.DialogActionListener() {
          @Override
          public void onViewClick(View v) {
            // The button tagged TAG_ID_1701 abandons the screen; the one tagged TAG_ID_1700
            // dismisses progress and runs startConnect again, which reuses an open tunnel if one
            // exists.
            if ((Integer) v.getTag() == CustomDialog.TAG_ID_1701) {
              reconnectDialog.dismiss();
              dismissProgress();
              navigateBack();
            }
            if ((Integer) v.getTag() == CustomDialog.TAG_ID_1700) {
              reconnectDialog.dismiss();
              dismissProgress();
              startConnect();
            }
          }

          @Override
          public void onCheckedChange(CompoundButton v, boolean b) {}

          @Override
          public void onItemClick2(AdapterView arg0, View arg1, int arg2, long id) {}
        }, false);
    reconnectDialog.setCancelable(false);
    reconnectDialog.show();
  }
  
  /**
   * Both handlers are created with the no-argument Handler constructor, so they deliver messages
   * on the looper of the thread that constructs this fragment; background events are funnelled
   * through them before any view is touched.
   */
  public RouterStatusFragment() {
    routerHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
          Object obj = msg.obj;
          // msg.obj must be a RouterEvent; a null or foreign object throws here and is only logged
          // by the catch below.
          RouterEvent event = (RouterEvent) obj;
          switch (event) {
            case CONNECT_SUCCESS:
              AppLog.i(logTag18, "handleMessage", "Trace: CONNECT_SUCCESS");
              routerConnected = true;
              // Views are filled before the progress dialog is dismissed; if settings are missing,
              // updateViews posts ROUTER_ERROR back to this same handler, which then offers a
              // reconnect.
              updateViews();
              dismissProgress();
              break;

            case ROUTER_ERROR:
              AppLog.i(logTag18, "handleMessage", "Trace: ROUTER_ERROR");
              dismissProgress();
              showReconnectDialog();
              break;

            case ROUTER_COMMAND_TIMEOUT:
              AppLog.i(logTag18, "handleMessage", "Trace: ROUTER_COMMAND_TIMEOUT");
              // Unlike ROUTER_ERROR, a command timeout from the controller only hides progress and
              // leaves the screen as it is, without offering a reconnect.
              dismissProgress();
              break;
            
            case ROUTER_API_CHANGE:
              AppLog.i(logTag18, "handleMessage", "Trace: ROUTER_API_CHANGE");
              break;

            case ROUTER_SPEED_REFRESHED:
              AppLog.i(logTag18, "handleMessage", "Trace: ROUTER_SPEED_REFRESHED");
              // Sent after refreshRouter asks for a speed refresh; only the two speed rows are
              // redrawn, not the rest of the screen.
              updateSpeed();
              dismissProgress();
              break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          AppLog.e(logTag18, "handleMessage", e.getMessage());
        }
      }
    };

    tunnelHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
          // Results come from onEvent, which forwards every non-null TunnelResult it receives.
          TunnelResult result = (TunnelResult) msg.obj;
          switch (result.getState()) {
            case TUNNEL_CONN_STATE_READY:
              AppLog.i(logTag18, "handleMessage", "Trace: TUNNEL_CONN_STATE_READY");
              DeviceInfo device = result.getDevice();
              // The connection info is looked up by the current device's tunnel id, not taken from
              // the result, so connectTunnel always targets the device this screen was opened for.
              ConnInfo connInfo = tunnelManager.getConnInfo(currentDevice.getTunnelId());
              // The bit with value 2 in the device flags selects HTTPS; here the chosen port is
              // only written to the log, and connectTunnel repeats the same test to pick the
              // protocol.
              boolean isHttps = (device.getFlags() & 2) != 0;
              int port = isHttps ? connInfo.getLocalPort(2) : connInfo.getLocalPort(1);
              AppLog.v(logTag18, "handleMessage", "Trace: ip_port ip = " + connInfo.getIp() + ", port = " + port);
              connectTunnel(connInfo);
              break;

            case TUNNEL_CONN_STATE_NOT_READY:
              AppLog.i(logTag18, "handleMessage", "Trace: TUNNEL_CONN_STATE_NOT_READY");
              // A not-ready state is only logged; progress stays up and the armed command timeout
              // decides when to offer a reconnect.
              break;

            case TUNNEL_CONN_STATE_ERROR:
              AppLog.i(logTag18, "handleMessage", "Trace: TUNNEL_CONN_STATE_ERROR");
              dismissProgress();
              showReconnectDialog();
              break;

            case TUNNEL_CONN_STATE_CLOSED:
              AppLog.i(logTag18, "handleMessage", "Trace: TUNNEL_CONN_STATE_CLOSED");
              dismissProgress();
              // A closed tunnel only hides progress; no reconnect is offered unless a later error
              // or timeout arrives.
              break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          AppLog.e(logTag18, "handleMessage", e.getMessage());
        }
      }
    };
  }

  // Refresh the router speed.
  protected void refreshRouter() {
    // The progress dialog is shown even when no controller exists yet; in that case nothing
    // dismisses it, and the 30-second timeout below replaces it with the reconnect dialog.
    progressDialog.display();
    if(routerController!=null)
      routerController.refreshSpeed();
    scheduleCommandTimeout(30);
  }

  //Clear cached device info for showing the latest info in device list.
  protected void clearCachedDevices() {
    // Setting these three keys to null forces the device list screens to fetch fresh data instead
    // of reusing cached lists.
    setData("key_connectedDevices", null);
    setData("key_suspectDevices", null);
    setData("key_blockDevices", null);
  }
  
  /**
   * Counts the DHCP clients for which isDeviceConnected returns false; for example, with three
   * clients of which one MAC is in the filter list and the filter mode is not "1", the label reads
   * "2 " followed by the devices string.
   */
  protected void updateDeviceCount(){
    int count =0;
    for (int index = 0; index < RouterSettings.getInstance().getDhcpClientCount(); index++) {
      boolean connected = isDeviceConnected(RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, index));
      if(!connected)
        count ++;
    }
    deviceCountText.setText(String.valueOf(count) + " " + getResources().getString(R.string.str_devices));
  }
  
  /**
   * Any radio counts: the 2.4 GHz STA value is tried first and the 5 GHz value only if the 2.4 GHz
   * one is not "1"; the icon is on when either band reports exactly "1".
   */
  protected void updateWirelessIcon(){
    boolean isStaUp =  false;
    if(deviceFeatures.contains(RouterController.TYPE_WIRELESS))
      isStaUp = RouterSettings.getInstance().getWireless24Value(Wireless24Field.WIRELESS_STA).equals("1") ? true : false;
    if(!isStaUp && deviceFeatures.contains(RouterController.TYPE_WIRELESS_5G))
      isStaUp =  RouterSettings.getInstance().getWireless5Value(Wireless5Field.WIRELESS_STA).equals("1") ? true : false;
    if(isStaUp)
      wirelessIcon.setImageDrawable(getResources().getDrawable(R.drawable.router_wifi_icon_on));
    else
      wirelessIcon.setImageDrawable(getResources().getDrawable(R.drawable.router_wifi_icon_off));
  }
  
  /**
   * Also sets the LAN address. Each band's SSID row is touched only when the device has that
   * feature: it is hidden when the band is down and otherwise shows the band label and the SSID.
   */
  protected void updateWirelessSsid(){
    lanAddressText.setText(RouterSettings.getInstance().getNetworkField(RouterField.LAN_NETWROK_ADDRESS));

    if(deviceFeatures.contains(RouterController.TYPE_WIRELESS_5G)){
      boolean isWireless5up =  RouterSettings.getInstance().getWireless5Value(Wireless5Field.WIRELESS_STA).equals("1") ? true : false;
      if(isWireless5up){
        wirelessSsidText.setVisibility(View.VISIBLE);
        String ssidName = RouterSettings.getInstance().getWireless5Value(Wireless5Field.SSID);
        //truncate long names
        if(ssidName.length()>16){
          wirelessSsidText.setText(getResources().getString(R.string.router_status_ssid_5g) + " : "+ssidName.substring(0,16).concat("..."));
        }else{
          wirelessSsidText.setText(getResources().getString(R.string.router_status_ssid_5g) + " : "+ssidName);
        }
      }else
        wirelessSsidText.setVisibility(View.GONE);
    }
    if(deviceFeatures.contains(RouterController.TYPE_WIRELESS)){
      boolean isWireless24up =  RouterSettings.getInstance().getWireless24Value(Wireless24Field.WIRELESS_STA).equals("1") ? true : false;
      if(isWireless24up){
        wirelessStaText.setVisibility(View.VISIBLE);
        String ssidName = RouterSettings.getInstance().getWireless24Value(Wireless24Field.SSID).toString();
        if(ssidName.length()>16){
          wirelessStaText.setText(getResources().getString(R.string.router_status_ssid_24g) + " : "+ ssidName.substring(0,16).concat("..."));
        }else{
          wirelessStaText.setText(getResources().getString(R.string.router_status_ssid_24g) + " : "+ssidName);
        }
      }else
        wirelessStaText.setVisibility(View.GONE);
    }
  }

  //set on click listeners for views

  protected void setClickListeners() {
    // The reset button leads to the reboot dialog, and unlike the rows below it does not wait for
    // routerConnected.
    resetButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if(verifyNetworkState())
            showRebootWithSaveDialog();
        }
      });

    // The four row listeners below only act once the router has connected, because the screens
    // they open rely on the settings loaded by connectTunnel.
    wanLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (routerConnected && verifyNetworkState()){
            openFragment(new WanFragment(),"RTWanFgmt");
          }
        }
      });

    refreshLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (routerConnected && verifyNetworkState()){
            refreshRouter();
          }
        }
      });

    lanLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (routerConnected && verifyNetworkState()){
            openFragment(new WirelessSettingsFragment(),"RTLanFgmt");
          }
        }
      });

    deviceListLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (routerConnected && verifyNetworkState())
            openFragment(new DeviceListFragment(),"RTListFgmt");
        }
      });

    notifySettingLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (routerConnected && verifyNetworkState())
            openFragment(new NotifySettingFragment(),"RTNotifySettingFgmt");
        }
      });
  }


  /**
   * Returns false at once when the MAC filter mode is "1"; otherwise returns true if the given MAC
   * appears in the filter list, compared without regard to case, so "aa:bb:cc:dd:ee:ff" matches
   * "AA:BB:CC:DD:EE:FF".
   */
  protected boolean isDeviceConnected(String mac){
    boolean sameMac=false;
    String mode = RouterSettings.getInstance().getMacFilterMode();
    if(mode.equals("1"))
      return sameMac;
    int count = RouterSettings.getInstance().getMacFilterCount();
    for(int index=0;index<count;index++){
      String macFilter = RouterSettings.getInstance().getMacFilterAddr(index);
      if(macFilter.equalsIgnoreCase(mac)){
        sameMac=true;
        break;
      }
    }

    return sameMac;
  }
  
  /**
   * Logging is shown as disabled only when all three log values are empty, null or "0"; any other
   * value in any one of them shows it as enabled.
   */
  protected void updateLogStatus(){
    String wireless = RouterSettings.getInstance().getLogValue(LogField.LOG_WIRELESSWARN);
    String messagesAndInfo= RouterSettings.getInstance().getLogValue(LogField.LOG_USERLOGINFO);
    String login = RouterSettings.getInstance().getLogValue(LogField.LOG_FWUPGRADE);
    if((TextUtils.isEmpty(messagesAndInfo)|| messagesAndInfo.equals("0"))&&(TextUtils.isEmpty(wireless)|| wireless.equals("0"))&&(TextUtils.isEmpty(login)|| login.equals("0")))
      logStatusText.setText(getResources().getString(R.string.str_log) + getResources().getString(R.string.router_settings_disable));
    else
      logStatusText.setText(getResources().getString(R.string.str_log) + getResources().getString(R.string.router_settings_enable));
  }
  
  /**
   * Remote HTTP access is shown as enabled only for the exact string "true"; updateViews calls
   * this only after hasMissingSettings has confirmed that admin value is not null.
   */
  protected void updateWanStatus(){
    String wanIp = RouterSettings.getInstance().getInternetValue(InternetField.IP_ADDRESS);
    ipAddressText.setText(wanIp);
    String access = RouterSettings.getInstance().getAdminValue(AdminField.WEB_SERVER_ALLOW_WAN_HTTP);
    if(access.equals("true"))
      httpAccessText.setText(getResources().getString(R.string.router_status_remote_access)+ getResources().getString(R.string.router_settings_enable));
    else
      httpAccessText.setText(getResources().getString(R.string.router_status_remote_access)+ getResources().getString(R.string.router_settings_disable));
  }
  
  /**
   * Raw values are treated as bits per second: above 999999 they are shown in Mbps, otherwise in
   * Kbps. For example, "2500000" gives 2.5 Mbps and "800000" gives 800 Kbps, since the "###.#"
   * pattern keeps at most one fraction digit.
   */
  protected void updateSpeed() {
    DecimalFormat df = new DecimalFormat("###.#");
    float upSpeed = 0.0f;
    float downSpeed = 0.0f;

    // If either value is missing or not a number, the catch leaves it at 0 (and the download value
    // too, if the upload parse fails first), which displays as "0" Kbps.
    try {
      upSpeed = Float.parseFloat(RouterSettings.getInstance().getInternetValue(InternetField.UP_VALUE));
      downSpeed = Float.parseFloat(RouterSettings.getInstance().getInternetValue(InternetField.DOWN_VALUE));
    } catch(Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18, "updateSpeed", e.getMessage());
    }

    if(upSpeed>999999){
      uploadSpeedUnit.setText("Mbps");
      upSpeed = (float) (upSpeed / 1000000.0);
    }else{
      uploadSpeedUnit.setText("Kbps");
      upSpeed = (float) (upSpeed / 1000.0);
    }

    if(downSpeed>999999){
      downloadSpeedUnit.setText("Mbps");
      downSpeed = (float) (downSpeed / 1000000.0);
    }else{
      downloadSpeedUnit.setText("Kbps");
      downSpeed = (float) (downSpeed / 1000.0);
    }
    uploadSpeedValue.setText(String.valueOf(df.format(upSpeed)));
    downloadSpeedValue.setText(String.valueOf(df.format(downSpeed)));
  }

  /**
   * The entry point for redrawing the whole screen after settings load or on resume. Missing
   * settings turn into a ROUTER_ERROR event instead of partial views, and the bottom bar is shown
   * only while RouterSettings reports unsaved changes.
   */
  protected void updateViews() {
    try {
      if(hasMissingSettings()) {
        // releaseResources clears routerHandler's queue, so the error message must be posted after
        // it; posting first would let the clear drop it.
        releaseResources();
        GlobalState.setSecondaryValue(6);
        routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
      } else {
        updateWirelessIcon();
        if(deviceFeatures.contains(RouterController.TYPE_INTERNET)){
          updateSpeed();
          updateWanStatus();
        }else{
        // Devices without the internet feature never show the WAN row, so its speed and WAN
        // values, which hasMissingSettings does not check for them, are never read.
        wanLayout.setVisibility(View.GONE);
        }
        updateDeviceCount();
        updateLogStatus();
        updateWirelessSsid();
      }
      if(RouterSettings.getInstance().hasUnsavedChanges()){
        AppLog.v(logTag18,"updateTextField", "Trace: getSettingsChanged = true");
        applyBottomBarConfig(bottomBarConfig);
      }else{
        AppLog.v(logTag18,"updateTextField", "Trace: getSettingsChanged = false");
        applyBottomBarConfig(null);
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18,"updateTextField", e.getMessage());
    }
  }


  /**
   * Returns true in every case; when airplane mode is on, it also shows a warning dialog whose
   * TAG_ID_1700 button opens the system airplane mode settings.
   */
  protected boolean verifyNetworkState() {
    if (WifiUtil.isAirplaneModeOn(getActivity())) {
      airplaneDialog = ((HostActivity) getActivity()).showConfirmDialog(getString(R.string.str_warning),getString(R.string.turn_off_airplane_mode), getString(R.string.str_turnoff_mode), getString(R.string.str_dismiss), new CustomDialog.DialogActionListener() {
          public void onViewClick(View v) {
            if((Integer) v.getTag() == CustomDialog.TAG_ID_1701)
              airplaneDialog.dismiss();
            if((Integer) v.getTag() == CustomDialog.TAG_ID_1700){
              Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
              try{
                // The warning dialog is dismissed only after the settings screen starts; if
                // startActivity throws, the error is logged and the dialog stays open.
                getActivity().startActivity(intent);
                airplaneDialog.dismiss();
              }
              catch (Exception e) {
                e.printStackTrace();
                AppLog.e(logTag18,"verifyNetworkState", e.getMessage());
              }
            }
          }

          @Override
          public void onCheckedChange(CompoundButton v, boolean b) {}

          @Override
          public void onItemClick2(AdapterView arg0, View arg1, int arg2,
              long id) {}

        }, false);
      airplaneDialog.show(); 
    }

    return true;
  }

  /**
   * Confirms discarding edits; on confirm, resetRouter restores the last loaded settings and hides
   * the bottom bar.
   */
  protected void showResetDialog() {
    String leftText = getString(R.string.str_cancel);
    String rightText = getString(R.string.str_reset);
    resetDialog = ((HostActivity) getActivity()).showConfirmDialog(
      getString(R.string.app_name), getString(R.string.app_reset_confirmation),
      leftText, rightText, new CustomDialog.DialogActionListener() {
        @Override
        public void onViewClick(View v) {
          if ((Integer) v.getTag() == CustomDialog.TAG_ID_1701)  {
            resetDialog.dismiss();
          }
          if ((Integer) v.getTag() == CustomDialog.TAG_ID_1700) {
            resetDialog.dismiss();
            dismissProgress();
            resetRouter();
          }

        }
        @Override
        public void onCheckedChange(CompoundButton v, boolean b) {}

        @Override
        public void onItemClick2(AdapterView arg0, View arg1, int arg2, long id) {}
      }, false);
    resetDialog.show();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_router_status;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base class inflates getLayoutId(); bindViews must run before setClickListeners because
    // the listeners are attached to the views it looks up.
    View root = super.onCreateView(inflater, container, savedInstanceState);
    bindViews(root);
    setClickListeners();

    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (currentDevice != null) {
      // Closing the tunnel needs currentDevice, which bindViews reads from shared data; the caches
      // are cleared so the next open of the device list starts fresh.
      tunnelManager.closeTunnel(currentDevice.getTunnelId());
    }
    clearCachedDevices();
    releaseResources();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops tunnel and router events from reaching views while paused; any result that arrives
    // meanwhile is dropped, and onResume starts over because needsRefresh is set.
    releaseResources();
    needsRefresh = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (needsRefresh) {
      needsRefresh = false;
      if (!routerConnected) {
        // start to connect
        startConnect();
      } else {
        updateViews();
      }
    }
  }

  protected void dismissProgress() {
    if (progressDialog != null && progressDialog.isDisplayed()) progressDialog.dismiss();
  }

  /**
   * Replaces any earlier progress dialog with a new one set to 3 * 60 * 1000 = 180000 ms, but the
   * 90-second command timeout fires first if no event arrives.
   */
  protected void startConnect() {
    ConnInfo conn = tunnelManager.getConnInfo(currentDevice.getTunnelId());
    dismissProgress();
    progressDialog = ((HostActivity) getActivity()).showProgressDialog(getString(R.string.str_connect_device), 3 * 60 * 1000, null);
    progressDialog.display();
    scheduleCommandTimeout(90);
    // With no open tunnel, this fragment registers as a listener and the connection continues
    // asynchronously through onEvent; with an open tunnel it connects the router at once.
    if (conn == null) {
      tunnelManager.addListener(this);
      tunnelManager.connectAsync(currentDevice, false, 512);
    } else {
      connectTunnel(conn);
    }
  }

  /* Returns true when a required setting has not been loaded */
  protected boolean hasMissingSettings() {
    if(deviceFeatures.contains(RouterController.TYPE_INTERNET)
        && (RouterSettings.getInstance().getInternetValue(InternetField.UP_VALUE) == null)) {
      return true;
    } else if(deviceFeatures.contains(RouterController.TYPE_WIRELESS)
        && (RouterSettings.getInstance().getWireless24Value(Wireless24Field.WIRELESS_STA) == null)) {
      return true;
    } else if(RouterSettings.getInstance().getEmailValue(EmailField.SMTP_EMAIL_ADDR) == null) {
      return true;
    } else if(deviceFeatures.contains(RouterController.TYPE_INTERNET)
        && (RouterSettings.getInstance().getAdminValue(AdminField.WEB_SERVER_ALLOW_WAN_HTTP) == null)) {
      return true;
    }

    return false;
  }

  /**
   * The router call runs on a new thread so it does not block the UI; the flag is set first so
   * errors that follow the reboot do not show the reconnect dialog.
   */
  protected void startReboot() {
    rebooting = true;
    try {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            routerController.reboot();
          }
        });
      t.start();
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18, "doReboot", e.getMessage());
    }
  }

  /**
   * Used both for discarding edits and before a plain reboot. It redraws from the restored values
   * and hides the bottom bar, because no changes remain to apply.
   */
  protected void resetRouter() {
    /* Restore the last loaded settings and refresh the views */
    try {
      RouterSettings.getInstance().restoreSaved();
      clearCachedDevices();
      updateViews();
      applyBottomBarConfig(null);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18, "doReset", e.getMessage());
    }
  }

  /**
   * Starts the save-and-reboot call on its own thread, then clears cached device lists and hides
   * the bottom bar on the calling thread without waiting for the router call to finish.
   */
  protected void saveAndReboot() {
    rebooting = true;
    try {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            routerController.saveAndReboot();
          }
        });
      t.start();
      clearCachedDevices();
      applyBottomBarConfig(null);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18, "doSaveReboot", e.getMessage());
    }
  }

  /**
   * Only the latest deadline stays armed: a pending timeout is removed before the new one is
   * posted, so calling with 30 after 90 leaves only the 30-second check.
   */
  protected void scheduleCommandTimeout(int seconds) {
    commandHandler.removeCallbacks(commandTimeoutTask);
    commandHandler.postDelayed(commandTimeoutTask, seconds * 1000);
  }

  /**
   * Builds a new controller for the tunnel endpoint with the fixed account "admin" and the device
   * password. Both the HTTP and HTTPS local ports are set, but the protocol is locked to one of
   * them by the HTTPS flag bit.
   */
  protected void connectTunnel(ConnInfo conn) {
    String deviceAcct = "admin";
    boolean isHttps = (currentDevice.getFlags() & 2) != 0;
    routerController = new RouterController(getActivity(), deviceFeatures, deviceAcct, currentDevice.getPassword(), currentDevice.getModel(), null);
    ServerConfig cnf = new ServerConfig();
    cnf.host = conn.getIp();
    cnf.port = conn.getLocalPort(1); //Http port
    cnf.httpsPort = conn.getLocalPort(2);
    cnf.username = deviceAcct;
    cnf.password = currentDevice.getPassword();
    cnf.protocol = isHttps ? ServerConfig.Protocol.ONLY_HTTPS : ServerConfig.Protocol.ONLY_HTTP;
    cnf.timeoutMillis = 30 * 1000;
    routerController.setConfig(cnf);
    // The controller is stored under "id_router_ctrl" so later getData lookups of that key get the
    // same instance; its events go to routerHandler.
    setData("id_router_ctrl", routerController);
    routerController.setHandler(routerHandler);
    // Change flags are cleared before the load so the fresh settings do not count as unsaved
    // edits, which would otherwise show the apply/discard bar.
    RouterSettings.getInstance().resetChangeFlags();
    if (verifyNetworkState()) {
      routerController.loadAllSettingsAsync();
    }
  }

  protected void bindViews(View root) {
    topLayout = (RelativeLayout)root.findViewById(R.id.router_status_top);
    middleLayout = (RelativeLayout)root.findViewById(R.id.router_status_middle);
    wirelessIcon = (ImageView)root.findViewById(R.id.router_status_wireless_icon);
    deviceImage = (ImageView)root.findViewById(R.id.router_status_device_icon);
    rebootButton = (Button)root.findViewById(R.id.router_status_reboot);
    resetButton = (Button)root.findViewById(R.id.router_status_reset);
    refreshLayout = (LinearLayout)root.findViewById(R.id.router_status_refresh);
    wanLayout = (RelativeLayout)root.findViewById(R.id.router_status_wan_layout);
    lanLayout = (RelativeLayout)root.findViewById(R.id.router_status_lan_layout);
    deviceListLayout = (RelativeLayout)root.findViewById(R.id.router_status_device_list_layout);
    notifySettingLayout = (RelativeLayout)root.findViewById(R.id.router_status_notify_setting_layout);
    uploadSpeedValue = (TextView)root.findViewById(R.id.router_status_upload_value);
    downloadSpeedValue = (TextView)root.findViewById(R.id.router_status_download_value);
    uploadSpeedUnit = (TextView)root.findViewById(R.id.router_status_upload_unit);
    downloadSpeedUnit = (TextView)root.findViewById(R.id.router_status_download_unit);
    ipAddressText = (TextView)root.findViewById(R.id.router_status_wanip);
    httpAccessText = (TextView)root.findViewById(R.id.router_status_http_access);
    lanAddressText = (TextView)root.findViewById(R.id.router_status_lan_address);
    wirelessStaText = (TextView)root.findViewById(R.id.router_status_wireless_text);
    wirelessSsidText = (TextView)root.findViewById(R.id.router_status_wireless_ssid);
    deviceCountText = (TextView)root.findViewById(R.id.router_status_device_count);
    deviceNameText = (TextView)root.findViewById(R.id.router_status_device_name);
    logStatusText = (TextView)root.findViewById(R.id.router_status_log_status);
    
    // tunnel manager
    tunnelManager = (TunnelManager) getData("id_tunnel_ctrl");
    currentDevice = (DeviceInfo) getData("id_current_device");
    deviceFeatures = (List) getData("id_device_features");
    String devName = currentDevice.getDisplayName();
    //truncate long names
    if(devName.length()>16){
      devName = devName.substring(0,16).concat("...");
    }
    deviceNameText.setText(devName);

    Bitmap bmp = DeviceUtils.loadDeviceIcon(getActivity(), currentDevice.getModel(), currentDevice.getVersion());
    // Falls back to the default image for the model when no icon is found for the model and
    // version.
    if (bmp == null) {
      bmp = LiteUtils.getDeviceDefaultImage(getActivity(), currentDevice.getModel());
      AppLog.i(logTag18, "initView", "Trace: Use default device image.");
    }
    deviceImage.setImageBitmap(bmp);

    LiteConfig.getInstance();
    String[] serviceType = LiteConfig.findDevice(currentDevice.getModel(), currentDevice.getCategory()).serviceTypes;
    // The reboot button is hidden unless the device's config lists at least two service types.
    if (serviceType == null
        || (serviceType != null && serviceType.length <= 1)) {
      rebootButton.setVisibility(View.GONE);
    }

    // Kept ready but not applied here; updateViews applies it only when unsaved changes exist,
    // giving a discard button on the left and an apply button on the right.
    bottomBarConfig = new BottomBarConfig();
    bottomBarConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
    bottomBarConfig.leftText = getString(R.string.str_discard);
    bottomBarConfig.rightText = getString(R.string.str_apply);
    // Created here but not displayed; refreshRouter displays this instance, and startConnect
    // replaces it with a new one.
    progressDialog = ((HostActivity) getActivity()).showProgressDialog(getString(R.string.str_connect_device), 3 * 60 * 1000, null);

    RouterSettings.getInstance().setContext(getActivity());
  }

  protected void showRebootConfirm() {
    String message = getString(R.string.confirmation_reboot);
    // Replaces every "60" in the message text, so with rebootWaitSeconds of 90 a message reading
    // "60 seconds" reads "90 seconds".
    message = message.replace("60", String.valueOf(rebootWaitSeconds));
    rebootConfirmDialog = ((HostActivity) this.getActivity()).showConfirmDialog(
        getString(R.string.app_name), getString(R.string.app_reset_confirmation),
        getString(R.string.str_cancel), message, new CustomDialog.DialogActionListener() {
          @Override
          public void onViewClick(View v) {
            if ((Integer) v.getTag() == CustomDialog.TAG_ID_1701) {
              rebootConfirmDialog.dismiss();
            }
            if ((Integer) v.getTag() == CustomDialog.TAG_ID_1700) {
              rebootConfirmDialog.dismiss();
              dismissProgress();
              // The timeout dialog lasts rebootWaitSeconds * 1000 = 90000 ms and then leaves the
              // screen, since the router is expected to be unreachable while it restarts.
              rebootProgressDialog = ((HostActivity) getActivity()).showTimeoutDialog(
                  getString(R.string.msg_reboot_router),
                  rebootWaitSeconds * 1000,
                  new DialogFactory.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                      navigateBack();
                    }
                  });
              rebootProgressDialog.display();
              // This path saves the pending settings before rebooting, unlike
              // showRebootWithSaveDialog, which discards them first.
              saveAndReboot();
            }
          }

          @Override
          public void onCheckedChange(CompoundButton v, boolean b) {}

          @Override
          public void onItemClick2(AdapterView arg0, View arg1, int arg2, long id) {}

        }, false);
    rebootConfirmDialog.show();
  }

  /* Ask for confirmation before rebooting the router */
  protected void showRebootWithSaveDialog() {
    String text = "";
    boolean hasUnsaved = RouterSettings.getInstance().hasUnsavedChanges();
    boolean changeId = RouterSettings.getInstance().isAccessChanged();
    // Picks one of four messages; for example, unsaved changes with no access change selects
    // confirmation_reboot_unsaved, and neither selects confirmation_reboot_save.
    if(hasUnsaved && changeId)
      text = getString(R.string.confirmation_reboot_unsaved_access);
    else if(hasUnsaved)
      text = getString(R.string.confirmation_reboot_unsaved);
    else if(changeId)
      text = getString(R.string.confirmation_reboot_access);
    else
      text = getString(R.string.confirmation_reboot_save);

    text = text.replace("60", String.valueOf(rebootWaitSeconds));
    rebootDialog = ((HostActivity) this.getActivity()).showConfirmDialog(
        getString(R.string.app_name), getString(R.string.app_reset_confirmation),
        getString(R.string.str_cancel), text, new CustomDialog.DialogActionListener() {
          @Override
          public void onViewClick(View v) {
            if ((Integer) v.getTag() == CustomDialog.TAG_ID_1701) {
              rebootDialog.dismiss();
            }
            if ((Integer) v.getTag() == CustomDialog.TAG_ID_1700) {
              rebootDialog.dismiss();
              dismissProgress();
              rebootProgressDialog = ((HostActivity) getActivity()).showTimeoutDialog(
                  getString(R.string.msg_reboot_router),
                  rebootWaitSeconds * 1000,
                  new DialogFactory.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                      navigateBack();
                    }
                  });
              rebootProgressDialog.display();
              // The analytics label is "Reboot," followed by the model and region, with "A" used
              // when the device has no category.
              if(currentDevice!=null){
                  String model = currentDevice.getModel();
                  String region = currentDevice.getCategory();
                  if(region == null){
                    region = "A";
                  }
                  String label = "Reboot,"+model+","+region;
                  Analytics.getInstance(getActivity()).logEvent("Router_Setting", "Reboot", label, 1L);
                }
              // Unsaved edits are rolled back before the plain reboot starts, so the router
              // restarts with its stored settings.
              resetRouter();
              startReboot();
            }
          }

          @Override
          public void onCheckedChange(CompoundButton v, boolean b) {}

          @Override
          public void onItemClick2(AdapterView arg0, View arg1, int arg2, long id) {}
        }, false);
    rebootDialog.show();
  }

  @Override
  protected BottomBarConfig createBottomBarConfig() {
    return null;
  }

  @Override
  protected boolean isTopBarVisible() {
    return false;
  }

  @Override
  protected void onLeftButtonClick() {
  }

  @Override
  protected void onLeftButtonClick2() {
    if(verifyNetworkState())
      showResetDialog();
  }

  @Override
  protected void onOkClick() {
  }

  @Override
  protected void onRightButtonClick() {
  }

  @Override
  protected void onRightButtonClick2() {
    if(verifyNetworkState())
      showRebootConfirm();
  }

  /**
   * Removes this fragment as a tunnel listener, clears queued tunnel and router messages, and
   * hides progress; it is called on pause, on destroy and when settings are missing.
   */
  protected void releaseResources() {
    try {
      if (tunnelManager != null) {
        tunnelManager.removeListener(this);
      }
      tunnelHandler.removeCallbacksAndMessages(null);
      routerHandler.removeCallbacksAndMessages(null);
      commandHandler.removeCallbacks(null);
      dismissProgress();
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18, "close", e.getMessage());
    }
    
  }

  @Override
  public void onEvent(int eventType, Object data) {
    try {
      TunnelResult result = (TunnelResult) data;
      if (result != null) {
        tunnelHandler.obtainMessage(0, result).sendToTarget();
      }
    } catch(Exception e) {
      e.printStackTrace();
      AppLog.e(logTag18, "onEventRcv", e.getMessage());
    }
  }

 }
