/*
 * Runs the app's host activity: it binds the event, firmware and LAT services, publishes
 * controllers and shared lists into the data manager for fragments to read, and turns page and app
 * events into fragment navigation. The navigation takes one path for landscape master-detail
 * layouts and another for portrait tab layouts. Push messages come in through a broadcast
 * receiver, which is registered only between onStart and onStop, and are passed to a Handler that
 * picks a plain or an actionable dialog. The static lastAction and currentLibType record the
 * latest page event and area. Pending flags set by device actions let the next "id_clearselection"
 * restore lastAction instead of clearing the tablet selection. The service connection callbacks
 * repeat controller and service setup only when the activity was not recreated from saved state.
 */
package com.drarano.mydlink.lite20;

import app.analytics.AnalyticsHelper;
import app.host.HostActivity;
import app.liveview.DeviceUtils;
import app.liveview.DevTabFragment;
import app.liveview.IntroFragment;
import app.liveview.JoinMydlinkFragment;
import app.liveview.LiveviewFragment;
import app.liveview.LocalDeviceFragment;
import app.liveview.LoginLandFragment;
import app.liveview.MasterDetailFragment;
import app.liveview.RemoteDeviceFragment;
import app.model.Announcement;
import app.model.TaskDetail;
import app.dialog.CustomDialog;
import app.log.TunnelSettings;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.tunnel.TunnelManager;
import app.wizard.SetupLogger;
import account.MenuFragment;
import account.NotificationFragment;
import app.device.CameraData;
import config.LiteConfig;
import dcp.DcpController;
import app.session.ImageUtils;
import app.session.LibType;
import app.session.SessionManager;
import ui.dialog.AbstractDialogFactory;

import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AbstractDialogFactory 
{
	/**
	 * Static, so it survives activity recreation within the process; onPageEvent overwrites it
	 * with every event ID and some branches then replace it with a specific action or with an
	 * empty string meaning no action.
	 */
	private static String lastAction = "";
	/**
	 * Static area marker that onPageEvent switches between Lib_None, Lib_Wizard and Lib_Camera;
	 * other pages read it through getCurrentLibType or getLibType.
	 */
	private static LibType currentLibType = LibType.Lib_None;
    /**
     * Broadcast action that MpnReceiver accepts; onStart registers the receiver for this action
     * only, and on Android 13 and later with RECEIVER_NOT_EXPORTED, so other apps cannot deliver
     * it there.
     */
    public static String mpnAction = "com.drarano.mydlink.lite20.mpnrsp";
	/**
	 * Holds the bundle given to onCreate; the service connection callbacks treat a non-null value
	 * as a recreated activity and skip controller and service setup.
	 */
	private Bundle savedState;
	/**
	 * Edition passed to OpenApiHelper; onCreate may switch it to PLUS_RETAIL or BABYCAM_RETAIL
	 * from the package name before its own initControllers call builds the helper.
	 */
	private OpenApiHelper.AppEdition apiType = OpenApiHelper.AppEdition.LITE_RETAIL;
	/**
	 * Same value as the message code MpnReceiver sets and NotifyHandler compares against.
	 */
	final int MSG_NOTIFY = 1;
	/**
	 * Raw list of FragmentEventListener objects; addFragmentListener keeps each listener at most
	 * once and onActivityResult forwards results to them in insertion order.
	 */
	private List listeners = new ArrayList<HostActivity.FragmentEventListener>();
	private FWService fwService;
	private LATService latService;
	/**
	 * Set by the connection callback and cleared on unbind or disconnect; doUnbindLATService
	 * unbinds only while it is true.
	 */
	private Boolean latBound = false;
	/**
	 * Same role as latBound for the firmware service connection.
	 */
	private Boolean fwBound = false;
	private DcpController dcpCtrl;
	private OpenApiHelper openApiCtrl;
	private TunnelManager tunnelCtrl;
	/**
	 * Set by "id_binddevice" and consumed by the next "id_clearselection", which restores
	 * lastAction and returns without touching the tablet selection.
	 */
	private boolean bindDevicePending = false;
	/**
	 * Set by "id_firmwareupgrade"; cleared by the next "id_clearselection".
	 */
	private boolean firmwareUpgradePending = false;
	/**
	 * Set by "id_change_cam_wifi_status"; cleared by the next "id_clearselection".
	 */
	private boolean chlatPending = false;
	/**
	 * Set by "id_updatedevice_clearselection"; cleared by the next "id_clearselection".
	 */
	private boolean updateDevicePending = false;
    /**
     * Set by "id_change_camera_password"; unlike the other flags, consuming it does not stop the
     * rest of the clear-selection handling.
     */
    private boolean cameraPasswordPending = false;
	/**
	 * Created once in initControllers and shared by reference under "id_upfw_devs", so fragments
	 * that fill it see the same list.
	 */
	private List<CameraData> upfwDevices;
	/**
	 * Created once in initControllers and shared by reference under "id_chlat_devs".
	 */
	private List<CameraData> chlatDevices;
	/**
	 * Used only by showMessageDialog, which dismisses the previous one before creating the next.
	 */
	CustomDialog alertDialog = null;
	/**
	 * Shared by the push notification, maintenance and service shutdown dialogs; each of them
	 * dismisses the current one first, so at most one of these is on screen.
	 */
	CustomDialog notifyDialog;
	MpnReceiver mpnReceiver;
	/**
	 * Messenger to GetEventService, set on connection and also published to the data manager;
	 * cleared here on disconnect but left in the data manager.
	 */
	Messenger messenger = null;
	/**
	 * Set to true right after bindService is requested, not when the connection arrives;
	 * doUnbindGetEventService uses it to unbind once.
	 */
	boolean getEventBound;
    NotifyHandler notifyHandler;
    /**
     * Pairs the message text with the device id taken from the "msg" and "num" extras of a push
     * broadcast.
     */
    class PushMessage{
        public PushMessage(String _text, String _id) {
            text = _text;
            deviceId = _id;
        }
        public String text;
        public String deviceId;
    }
    /**
     * Turns each push broadcast into a Message with what code 1 carrying a PushMessage and queues
     * it to notifyHandler, which picks the dialog.
     */
    public class MpnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg = intent.getStringExtra("msg");
            String mydlinkId = intent.getStringExtra("num");
            Message message = new Message();
            message.what = 1;
            message.obj = new PushMessage(msg, mydlinkId);

            // Only the push action is handled, because the receiver is registered for that action
            // alone.
            if(action.equals(mpnAction)){

                // onCreate stores false under this key before onStart registers the receiver, and
                // onPageEvent resets it to false on every page event, so the key is present when
                // broadcasts arrive.
                boolean bSetupFlow = (Boolean)getDataManager().get("id_isSetupFlow");

                TunnelSettings.logStageA("MainActivity", "MPNReceiver","bSetupFlow="+bSetupFlow);

                // push messages are not shown while the setup wizard is running
                if(!bSetupFlow) {
                    notifyHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Chooses the dialog for a push message: the actionable one only when the device id is known,
     * its items contain 6, the secondary or tertiary flag is set and "notification_in_list" is
     * true; every other case shows the plain dialog. For example, a device whose items are [6, 9]
     * with the in-list preference on gets the actionable dialog with the extra line from cid2595
     * appended.
     */
    class NotifyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                PushMessage pushMessage = (PushMessage)msg.obj;
                // A null or empty device id cannot be looked up, so the plain dialog is used.
                if(pushMessage.deviceId!=null && !pushMessage.deviceId.isEmpty())
                {
                    TaskDetail taskDetail = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), pushMessage.deviceId);
                    // Item 6 on the device's task detail is the condition for the actionable
                    // dialog path.
                    if(taskDetail!=null && taskDetail.getItems().contains(6))
                    {
                        SharedPreferences sp = getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
                        boolean in_list = false;
                        if(sp!=null)
                        {
                            // Defaults to false when never written, which sends the message to the
                            // plain dialog.
                            in_list = sp.getBoolean("notification_in_list", false);
                        }

                        if((LiteUtils.getSecondaryFlag() || LiteUtils.getTertiaryFlag()) && in_list)
                        {
                            taskDetail = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), pushMessage.deviceId);
                            String tempText = pushMessage.text;
                            // Item 9 adds an extra resource line after a blank line to the text of
                            // the actionable dialog.
                            if(taskDetail.getItems().contains(9))
                            {
                                tempText += "\r\n\r\n" + getString(R.string.cid2595);
                            }
                            showNotificationWithAction(tempText, pushMessage.deviceId);
                        }
                        else{
                            showNotification(pushMessage.text);
                        }
                    }
                    else{
                        showNotification(pushMessage.text);
                    }
                }
                else{
                    showNotification(pushMessage.text);
                }
            }
        }
    };

	/**
	 * Wraps the GetEventService binder in a Messenger and publishes it under two data manager keys
	 * for other pages.
	 */
	private ServiceConnection getEventConn = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			messenger = new Messenger(service);
			getDataManager().put("id_gemessenger", messenger);
            getDataManager().put("id_service_messenger", messenger);
		}
		public void onServiceDisconnected(ComponentName className)
		{
			messenger = null;
		}
	};

	/**
	 * Casts the binder to FWService.FWBinder to reach the service object, so FWService must return
	 * that binder type from onBind.
	 */
	private ServiceConnection fwConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			FWService.FWBinder fwBinder = (FWService.FWBinder)service;
			fwService = fwBinder.getService();
			fwBound = true;

            TunnelSettings.logStageC("MainActivity", "ServiceConnection", "mIsBound=true");
			// initControllers creates only objects that are still null, so repeating it here
			// reuses those from onCreate and republishes them before the service receives the data
			// manager.
			if(savedState==null)
			{
				initControllers();
				initFWService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			fwService = null;
			fwBound = false;
		}
	};
	
	/**
	 * Same flow as fwConn but for LATService, which gets the data manager through initLATService.
	 */
	private ServiceConnection latConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LATService.LATBinder latBinder = (LATService.LATBinder)service;
			latService = latBinder.getService();
			latBound = true;
			
			if(savedState==null)
			{
				initControllers();
				initLATService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			latService = null;
			latBound = false;
		}
	};

	/**
	 * The same value is also exposed as getLibAction.
	 */
	public static String getLastAction()
	{
		return lastAction;
	}
	
	/**
	 * Returns an empty string when the package info lookup throws; the failure is only logged.
	 */
	public static String getAppVersionName(Context context)
	{
		String versionName = "";
		try	{
		   PackageManager pm = context.getPackageManager();
		   PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		   versionName = pi.versionName;
		} catch(Exception ex)	{ 
			TunnelSettings.logStageB("MainActivity", "getAppVersionName","getAppVersionName exception");
			ex.printStackTrace();
		}
		return versionName;
	}

	public static LibType getCurrentLibType()
	{
		return currentLibType;
	}
	
    /**
     * Runs once when the class loads, before any instance exists, so the properties are already
     * set for code that reads them during onCreate.
     */
    static
    {
    	System.setProperty(TunnelSettings.currentValue, "Lite20");
    	System.setProperty(TunnelSettings.keyD, "1");
    	System.setProperty(TunnelSettings.keyE, "1");
    }
    
	/**
	 * Uses the version name as the preference key, so the first call after installing or updating
	 * to a version returns true and writes false. For example, version "3.1" has no entry yet, so
	 * the call returns true and stores false, and the next call returns false.
	 * createInitialFragment consumes this on its first call.
	 */
	private boolean isFirstLaunch()
	{
		SharedPreferences sp = this.getSharedPreferences("dlink_lite20", 0);
		SharedPreferences.Editor editor = sp.edit();

		String versionName = getAppVersionName(this);

		boolean result = sp.getBoolean(versionName, true);

		// first launch of this app version
		if(result)
			editor.putBoolean(versionName, false).commit();

		return result;
	}
	
	/**
	 * Reads a flag written elsewhere; false when never stored. initControllers publishes it under
	 * "id_gcm_support".
	 */
	private boolean isGooglePlayServicesSupported()
	{
		SharedPreferences sp = this.getSharedPreferences("dlink_lite20", 0);
		return sp.getBoolean("isGooglePlayServiceSupported", false);
	}

	public static void setLastAction(String action)
	{
		lastAction = action;
	}
	
	public static void setCurrentLibType(LibType libType)
	{
		currentLibType = libType;
	}

	// The names the device pages use for the four accessors above.
	public static String getLibAction() { return getLastAction(); }
	public static void setLibAction(String action) { setLastAction(action); }
	/**
	 * Alias pair for currentLibType.
	 */
	public static LibType getLibType() { return getCurrentLibType(); }
	public static void setLibType(LibType libType) { setCurrentLibType(libType); }
	
	public MainActivity() 
	{
		super();
	}

	private void onCnvrPage(String eventID, Object params)
	{
	}

	/**
	 * A non-empty time range is added after a blank line.
	 */
	private void showAnnouncement(NewsDownloadTask.NewsItem newsItem)
	{
		String cont = newsItem.body;
		String link = newsItem.timeRange;
		String text = cont;
		if(!link.equals(""))
			text = cont + "\r\n\r\n" + link;
		// Goes through showMessageDialog, so any alert already open is dismissed first.
		showMessageDialog(newsItem.title, text);
	}

    /**
     * Refreshes the tablet master lists only in landscape. With the tertiary flag, the remote list
     * resets at once, or, when the changed-name marker is "1", the marker is cleared, the pending
     * task is cancelled and the reset runs after a delay. With the secondary flag, the local list
     * reloads. Exceptions are logged and not rethrown.
     */
    private void refreshTabletDevList()
    {
        try {
            String deviceName_remote = (String) getDataManager().get("changed_device_name_remote");
            String deviceName_local = (String) getDataManager().get("changed_device_name_local");
            if (LiteUtils.isLandscape(MainActivity.this)) {
                MasterDetailFragment masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
                if (masterDetail != null) {
                    final RemoteDeviceFragment remoteFragment = masterDetail.getRemoteFragment();
                    if (remoteFragment != null) {
                        if (LiteUtils.getTertiaryFlag()) {
                            if (deviceName_remote != null && deviceName_remote.equals("1")) {
                                getDataManager().put("changed_device_name_remote", "0");
                                remoteFragment.cancelPendingTask();
                                // new Handler() binds to the calling thread's looper, so the
                                // delayed reset runs on the same thread as the caller.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        remoteFragment.resetState();
                                    }
                                }, 15000);
                            } else {
                                remoteFragment.resetState();
                            }

                        }
                    }
                    LocalDeviceFragment localFragment = masterDetail.getLocalFragment();
                    if (localFragment != null) {
                        if (LiteUtils.getSecondaryFlag()) {
                            if (deviceName_remote != null && deviceName_remote.equals("1")) {
                                getDataManager().put("changed_device_name_local", "0");
                            }
                            localFragment.reloadDeviceList();
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            TunnelSettings.logStageB("MainActivity", "tabletRefreshDevList","tabletRefreshDevList exception");
            ex.printStackTrace();
        }
    }

    /**
     * Passes the device id to the remote and local focus adapters in landscape only, each gated by
     * its flag; callers pass an empty string to clear the focus and a device id to move it.
     */
    private void clearTabletSelection(String deviceId)
    {
        try{
            if (LiteUtils.isLandscape(MainActivity.this)) {
                MasterDetailFragment masterDetail = (MasterDetailFragment)findFragmentByTag("FgmtMasterDetailEx");
                if (masterDetail != null) {
                    RemoteDeviceFragment remoteFragment = masterDetail.getRemoteFragment();
                    if (remoteFragment != null) {
                        if (LiteUtils.getTertiaryFlag()) {
                            remoteFragment.updateFocusAdapter(deviceId);
                        }
                    }
                    LocalDeviceFragment localFragment = masterDetail.getLocalFragment();
                    if (localFragment != null) {
                        if (LiteUtils.getSecondaryFlag()) {
                            localFragment.updateLocalFocusAdapter(deviceId);
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            TunnelSettings.logStageB("MainActivity", "tabletUpdateAdapterForClearSelection","tabletUpdateAdapterForClearSelection exception");
            ex.printStackTrace();
        }
    }

	@Override
	public void addFragmentListener(HostActivity.FragmentEventListener listener)
	{
		// Duplicate registration is ignored, checked by equals, so a listener receives each
		// activity result only once.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeFragmentListener(HostActivity.FragmentEventListener listener)
	{
		// Finds the first element equal to the listener and removes it; if none matches, item
		// stays null and the list is unchanged.
		HostActivity.FragmentEventListener item = null;
		for(Object o : listeners)
		{
			item = (HostActivity.FragmentEventListener)o;
			if(item.equals(listener))
				break;
			item = null;
		}
		if(item!=null)
			listeners.remove(item);
	}
	
	/**
	 * Deletes each direct entry of the playback directory and then the directory itself; a null
	 * path skips the work, and any exception is logged.
	 */
	protected void clearPlaybackTemp()
	{
		String tempPath = com.drarano.mydlink.common.DeviceUtils.getPlaybackDir(this);
		if(tempPath != null)
		{
	        try
	        {
				File dir = new File(tempPath);
	        	if(dir.exists() && dir.isDirectory())
	        	{
	        		String[] list = dir.list();
	        		for (int i = 0; i < list.length; i++)
	        		{
	        			File f = new File(dir, list[i]);
	        			if(f.exists())
	        			{
	                        f.delete();
	        			}
	        		}
	        		dir.delete();
	        	}
	        }
	        catch (Exception e)
	        {
	        	TunnelSettings.logStageB("MainActivity", "clearPlaybackTemp","clearPlaybackTemp exception");
	            e.printStackTrace();
	        }
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; fwConn receives the connection later, so
	 * fwService stays null until then.
	 */
	void doBindFWService()
	{
		try
		{
			Intent intent = new Intent(this, FWService.class);
	        bindService(intent, fwConn, Context.BIND_AUTO_CREATE);
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "doBindFWService","doBindFWService exception");
			ex.printStackTrace();
		}
	}

	void doBindGetEventService()
	{
		// The flag is set right after the bind request, whatever the connection outcome.
		bindService(new Intent(this, GetEventService.class), getEventConn, Context.BIND_AUTO_CREATE);
		getEventBound = true;
	}

	void doBindLATService()
	{
		try
		{
			Intent latIntent = new Intent(this, LATService.class);
	        bindService(latIntent, latConn, Context.BIND_AUTO_CREATE);
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "doBindLATService","doBindLATService exception");
			ex.printStackTrace();
		}
	}
	
	void doUnbindFWService()
	{
		try
		{
			// Guarded by fwBound so unbindService is not called for a connection that never
			// arrived or was already released.
			if(fwBound)
			{
		        unbindService(fwConn);
		        fwBound = false;
			}
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "doUnbindFWService","doUnbindFWService exception");
			ex.printStackTrace();
		}
	}

	void doUnbindGetEventService()
	{
		// No try block here, unlike the other two unbind methods.
		if(getEventBound)
		{
		    unbindService(getEventConn);
		    getEventBound = false;
		}
	}

	void doUnbindLATService()
	{
		try
		{
			if(latBound)
			{
		        unbindService(latConn);
		        latBound = false;
			}
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "doUnbindLATService","doUnbindLATService exception");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Initializes the session with the application context before handing the data manager to the
	 * service.
	 */
	void initFWService()
	{
		SessionManager.initSession(getApplicationContext());
		
		fwService.setServiceLocator(getDataManager());
	}
	
	void initLATService()
	{
		latService.setServiceLocator(getDataManager());
	}

	/**
	 * Builds each controller and list only when it is still null, and sets the client keys and
	 * republishes every shared object on each call. onCreate calls it, and so does each service
	 * connection callback when the activity was not recreated.
	 */
	void initControllers()
	{
		if(openApiCtrl == null)
		{
			openApiCtrl = new OpenApiHelper(this, apiType);
		}
		String androidID = DeviceUtils.getAndroidId(getApplicationContext());
		String deviceModel = DeviceUtils.getDeviceModel();
		// Client keys are the Android ID and device model from DeviceUtils, applied again on every
		// call.
		openApiCtrl.setClientKeys(androidID, deviceModel);
		
		getDataManager().put("id_openapi_ctrl", openApiCtrl);

		if(dcpCtrl==null)
			dcpCtrl = DcpController.getInstance(this);

		getDataManager().put("id_dcp_ctrl", dcpCtrl);
		
		if(tunnelCtrl == null)
			tunnelCtrl = new TunnelManager(this);
		
		if(upfwDevices == null)
    	{
			upfwDevices = new ArrayList<CameraData>();
    	}
		if(chlatDevices == null)
    	{
			chlatDevices = new ArrayList<CameraData>();
    	}
		getDataManager().put("id_tunnel_ctrl", tunnelCtrl);

        getDataManager().put("id_gcm_support", isGooglePlayServicesSupported());

		getDataManager().put("id_upfw_devs", upfwDevices);
    	getDataManager().put("id_chlat_devs", chlatDevices);
	}

	/**
	 * If the firmware service is not connected yet, fwService is null; the resulting exception is
	 * caught, logged and reported through AnalyticsHelper, and no callback is set.
	 */
	@Override
	public void regFWCheckerListener(HostActivity.FirmwareCallback callback)
	{
		try
		{
			fwService.setCallback(callback);
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "RegFW_CheckerListener","RegFW_CheckerListener exception");
			AnalyticsHelper.trackError(this);
			ex.printStackTrace();
		}
	}

	/**
	 * Same pattern as regFWCheckerListener for the LAT service.
	 */
	@Override
	public void regLATCheckerListener(HostActivity.HostEventListener listener)
	{
		try
		{
			latService.setCallback(listener);
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "RegLAT_CheckerListener","RegLAT_CheckerListener exception");
			AnalyticsHelper.trackError(this);
			ex.printStackTrace();
		}		
	}

	/**
	 * Forwards the action and params to the firmware service; if it is unavailable, the exception
	 * is only logged.
	 */
	@Override
	public void triggerFW(int action, Object params)
	{
		try
		{
			fwService.startUpgrade(action, params);
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "TriggerFW","TriggerFW exception");
			ex.printStackTrace();
		}
	}

	/**
	 * Forwards the action and params to the LAT service's monitoring; failures are only logged.
	 */
	@Override
	public void triggerLAT(int action, Object params)
	{
		try
		{
			latService.startMonitoring(action, params);
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "TriggerLAT","TriggerLAT exception");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears the firmware service callback; a null service is caught and logged.
	 */
	@Override
	public void unregFWCheckerListener()
	{
		try
		{
			fwService.clearCallback();
		}
		catch(Exception ex)
		{
            TunnelSettings.logStageB("MainActivity", "UnRegFW_CheckerListener","UnRegFW_CheckerListener exception");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Plays the system's default notification ringtone only when "openSound" is true, which it is
	 * not by default; playback errors are logged.
	 */
	public void playNotificationSound()
	{
		SharedPreferences sp = this.getSharedPreferences("mydlink_fcm", 0);
		boolean open_sound = sp.getBoolean("openSound", false);
		if(open_sound) {
			try {
				Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
				r.play();
			} catch (Exception e) {
				TunnelSettings.logStageB("MainActivity", "MyDlgCtl.playNotification", e.getMessage());
			}
		}
	}

	/**
	 * Adjusts the displayed app name per package, then closes any open notify dialog before
	 * checking "notification_show". With that preference off, which is the default, the old dialog
	 * is still closed but no new one and no sound follow.
	 */
	public void showNotification(String text)
	{
		String app_name = this.getString(R.string.app_name);

		String packageName = getPackageName();
		// compareToIgnoreCase returning 0 means the package name matches regardless of case; each
		// matching package swaps the Lite label in the app name for its own label.
		if(packageName.compareToIgnoreCase("com.drarano.mydlinkplus")==0)
		{
			if(app_name.contains("mydlink Lite"))
			{
				app_name = app_name.replace("mydlink Lite", "mydlink+");
			}
			app_name = app_name.replace("mydlink lite", "mydlink+");
		}
		else if(packageName.compareToIgnoreCase("com.mobilcom.mydlink")==0)
		{
			// For this package the two spellings are checked with else-if, so only the first one
			// found is replaced.
			if(app_name.contains("mydlink Lite"))
			{
				app_name = app_name.replace("mydlink Lite", this.getString(R.string.cid2320));
			}
			else if(app_name.contains("mydlink lite"))
			{
				app_name = app_name.replace("mydlink lite", this.getString(R.string.cid2320));
			}
		}
        else if(packageName.compareToIgnoreCase("com.drarano.mydlinkbaby")==0)
        {
            if(app_name.contains("mydlink Lite"))
            {
                app_name = app_name.replace("mydlink Lite", this.getString(R.string.cid0014));
            }
            app_name = app_name.replace("mydlink lite", this.getString(R.string.cid0014));
        }

		if(notifyDialog!=null)
		{
			notifyDialog.dismiss();
		}

		SharedPreferences sp = this.getSharedPreferences("mydlink_fcm", 0);
		if(sp!=null)
		{
			if(!sp.getBoolean("notification_show", false)) {
				return;
			}
		}

		// Any click on the dialog closes it; the last argument is passed as false to createDialog.
		notifyDialog = createDialog(getString(R.string.cid1607),
                app_name,
                text,
				new CustomDialog.DialogActionListener() {
					@Override
					public void onViewClick(View v) {
						notifyDialog.dismiss();
					}

					@Override
					public void onItemClick2(AdapterView<?> var1, View var2, int var3, long var4) {
					}

					@Override
					public void onCheckedChange(CompoundButton var1, boolean var2) {

					}
				}, false);
		notifyDialog.show();
		// The sound plays only after the dialog is shown, and only if the sound preference is on.
		playNotificationSound();
	}

    /**
     * Like showNotification, except the preference is checked before the old dialog is dismissed,
     * so with notifications off the current dialog stays open. The view-recording button opens
     * live view for the device.
     */
    public void showNotificationWithAction(String text, final String deviceId)
    {
        String app_name = this.getString(R.string.app_name);

        String packageName = getPackageName();
        if(packageName.compareToIgnoreCase("com.drarano.mydlinkplus")==0)
        {
            if(app_name.contains("mydlink Lite"))
            {
                app_name = app_name.replace("mydlink Lite", "mydlink+");
            }
            app_name = app_name.replace("mydlink lite", "mydlink+");
        }
        else if(packageName.compareToIgnoreCase("com.mobilcom.mydlink")==0)
        {
            if(app_name.contains("mydlink Lite"))
            {
                app_name = app_name.replace("mydlink Lite", this.getString(R.string.cid2320));
            }
            else if(app_name.contains("mydlink lite"))
            {
                app_name = app_name.replace("mydlink lite", this.getString(R.string.cid2320));
            }
        }
        else if(packageName.compareToIgnoreCase("com.drarano.mydlinkbaby")==0)
        {
            if(app_name.contains("mydlink Lite"))
            {
                app_name = app_name.replace("mydlink Lite", this.getString(R.string.cid0014));
            }
            app_name = app_name.replace("mydlink lite", this.getString(R.string.cid0014));
        }

        SharedPreferences sp = this.getSharedPreferences("mydlink_fcm", 0);
        if(sp!=null)
        {
            if(!sp.getBoolean("notification_show", false)) {
                return;
            }
        }

        if(notifyDialog!=null)
        {
            notifyDialog.dismiss();
        }

        notifyDialog = createSubtitledDialog(getString(R.string.cid1607),
                getString(R.string.cid0069),
                app_name,
                text,
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Only the view-recording button opens live view; every click, including
                        // this one, ends by dismissing the dialog.
                        if(v.getId()==R.id.dialog_button_view_recording) {
                            TaskDetail camera = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), deviceId);
                            CameraData cameraData = DeviceUtils.buildCameraData(MainActivity.this, getDataManager(), camera);
                            // In landscape, live view replaces the master-detail pane after
                            // popping back to it; in portrait it is added as a new fragment tagged
                            // "CamLiveview".
                            if (LiteUtils.isLandscape(MainActivity.this)) {
                                MasterDetailFragment masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
                                if (masterDetail != null) {
                                    masterDetail.popBackStackToThis();
                                    masterDetail.showDetailFragment(new LiveviewFragment(cameraData), "CamLiveview");
                                }
                            } else {
                                LiveviewFragment liveviewFragment = new LiveviewFragment(cameraData);
                                addFragment(liveviewFragment, "CamLiveview");
                            }
                        }
                        notifyDialog.dismiss();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> var1, View var2, int var3, long var4) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton var1, boolean var2) {

                    }
                }, false);
        notifyDialog.show();
        playNotificationSound();
    }

    /**
     * Shows a fixed maintenance message with one button that closes it, replacing any open notify
     * dialog.
     */
    public void showMaintenanceDialog()
    {
        String text = getString(R.string.cid2770);

        String okButton = getString(R.string.cid0759);

        if(notifyDialog!=null)
        {
            notifyDialog.dismiss();
        }

        notifyDialog = createDialog(getString(R.string.cid1607),
                text,
                okButton,
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        notifyDialog.dismiss();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> var1, View var2, int var3, long var4) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton var1, boolean var2) {

                    }
                }, false);
        notifyDialog.show();
    }

    /**
     * Builds a promotion dialog whose layout follows the orientation and whose media is picked
     * from the announcement. A non-empty tag selects the embedded YouTube player. Otherwise an
     * icon URL containing ".mp4" in any case plays in the VideoView, and any other icon is loaded
     * as a cached bitmap.
     */
    public void showPromotion(String titleText, String contentText, String okButton, String url, Announcement announcement)
    {
        boolean h = LiteUtils.isLandscape(MainActivity.this);
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        if(h) {
            config.setLayoutRes(R.layout.dialog_common_message_r);
        }
        else {
            config.setLayoutRes(R.layout.dialog_common_message);
        }
        // The ids listed here are the views whose clicks reach the dialog listener registered
        // below.
        List<Integer> buttonIds = new ArrayList<Integer>();
        buttonIds.add(R.id.dialog_button_positive);
        buttonIds.add(R.id.dialog_button_close);
        config.setItemIds(buttonIds);

        final CustomDialog dialog = new CustomDialog(this, config);
        // Not cancelable, so it closes only through its buttons.
        dialog.setCancelable(false);

        final TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        final TextView content = (TextView) dialog.findViewById(R.id.dialog_content);
        ImageView button_close = (ImageView) dialog.findViewById(R.id.dialog_button_close);

        // The listener tells the close icon from the confirm button by these integer tags.
        button_close.setTag(CustomDialog.TAG_ID_1708);

        final ImageView icon = (ImageView) dialog.findViewById(R.id.dialog_icon);
        final LinearLayout container = (LinearLayout) dialog.findViewById(R.id.dialog_video_container);
        final VideoView mp4 = (VideoView) dialog.findViewById(R.id.videoView);
        final YouTubePlayerView youtube = (YouTubePlayerView) dialog.findViewById(R.id.youtube_player_view);

        final Button confirm = (Button) dialog.findViewById(R.id.dialog_button_positive);
        confirm.setTag(CustomDialog.TAG_ID_1702);
        //set title
        title.setText(titleText);
        //set content
        content.setText(contentText);
        // Lets long content scroll inside the TextView.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        //set ok button name
        confirm.setText(okButton);

        String tag = announcement.getTag();

        // a tag means a YouTube video, otherwise the icon is either an mp4 video or an image
        if (tag != null && !tag.isEmpty()) {
            try {
                // In the YouTube branch the icon is GONE, while the mp4 branch below uses
                // INVISIBLE and keeps the icon's space in the layout.
                icon.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                mp4.setVisibility(View.GONE);
                youtube.setVisibility(View.VISIBLE);

                youtube.j(new u3.a_2() {
                    @Override
                    public void f(t3.e_2 youTubePlayer) {
                        super.f(youTubePlayer);
                        // The video id is the first match LiteUtils.extractFirstMatch finds in the
                        // announcement tag.
                        String id = LiteUtils.extractFirstMatch(tag);
                        youTubePlayer.g(id, 0f);
                        youTubePlayer.d();
                    }
                });

                // Turns off the player view's automatic initialization.
                youtube.setEnableAutomaticInitialization(false);
                v3.a_2 options = new v3.a_2.a_3()
                        .e(0)
                        .c();
                youtube.k(new u3.a_2() {
                }, true, options);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else {
            String iconUrl = announcement.getIcon();
            // Lower-casing the URL makes ".MP4" match as well.
            if (iconUrl != null && !iconUrl.isEmpty() && iconUrl.toLowerCase().contains(".mp4")) {
                icon.setVisibility(View.INVISIBLE);
                container.setVisibility(View.VISIBLE);
                mp4.setVisibility(View.VISIBLE);
                youtube.setVisibility(View.INVISIBLE);

                mp4.setVideoPath(iconUrl);
                mp4.start();
            } else {
                container.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.VISIBLE);
                // The bitmap is read from the local image cache under a key derived from the icon
                // URL.
                String key = ImageUtils.toCacheKey(announcement.getIcon());
                icon.setImageBitmap(ImageUtils.loadBitmap(getApplicationContext(), key));
            }
        }
        dialog.regAlertListener(new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View v) {
                // Both clickable views carry Integer tags set above, so the cast holds; the close
                // icon only dismisses, while the confirm button first opens the URL in a viewer
                // when it is non-empty.
                if (((Integer) v.getTag()) == CustomDialog.TAG_ID_1708) {
                    dialog.dismiss();
                } else {
                    if (!url.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }

                // The YouTube player is released on any click when the tag selected it, so its
                // playback does not outlive the dialog.
                if (tag != null && !tag.isEmpty()) {
                    youtube.release();
                }
            }

            @Override
            public void onItemClick2(AdapterView<?> var1, View var2, int var3, long var4) {
            }

            @Override
            public void onCheckedChange(CompoundButton var1, boolean var2) {}
        });

        dialog.show();
    }
    /**
     * Replaces any notify dialog with the service shutdown notice; the listener cancels it on
     * every click and opens the store listing only when the clicked view is tagged TAG_ID_1700.
     */
    public void showServiceShutdownDialog()
    {
        String text = getString(R.string.cid2325);

        String okButton = getString(R.string.cid0629);

        if(notifyDialog!=null)
        {
            notifyDialog.dismiss();
        }

        notifyDialog = createSubtitledDialog(getString(R.string.cid1149),
                getString(R.string.cid0077),
                text,
                okButton,
                new CustomDialog.DialogActionListener() {
                    @Override
                    public void onViewClick(View v) {
                        notifyDialog.cancel();

                        if(((Integer)v.getTag()) != CustomDialog.TAG_ID_1701
                                && ((Integer)v.getTag()) == CustomDialog.TAG_ID_1700)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.drarano.mydlinkunified"));
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> var1, View var2, int var3, long var4) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton var1, boolean var2) {

                    }
                }, false);
        notifyDialog.show();
    }

	/**
	 * Keeps one generic alert at a time by dismissing the previous one; exceptions during creation
	 * or show are printed and swallowed.
	 */
	public void showMessageDialog(String title, String message)
	{
		try
		{
			if(alertDialog != null)
				alertDialog.dismiss();

			alertDialog = createDialog(getString(R.string.cid1607),
                    title,
                    message,
					new CustomDialog.DialogActionListener() {
						@Override
						public void onViewClick(View v) {
							alertDialog.dismiss();
						}

						@Override
						public void onItemClick2(AdapterView<?> var1, View var2, int var3, long var4) {
						}

						@Override
						public void onCheckedChange(CompoundButton var1, boolean var2) {

						}
					}, false);
			alertDialog.show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void showInitialFragment()
	{
		// landscape layouts add the initial fragment with their own animation
		if(LiteUtils.isLandscape(this))
		{
			getFragmentManager().beginTransaction().setCustomAnimations(2130837504, 2130837505)
					.add(2131296566, createInitialFragment()).commit();
			// Returning here keeps the superclass from adding a second initial fragment.
			return;
		}
		super.showInitialFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every registered listener receives the result, whichever fragment started the request.
		for(Object o : listeners)
		{
			((HostActivity.FragmentEventListener)o).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Saves the bundle first because the service callbacks read it, and creates the receiver and
	 * handler before onStart registers them. Service callbacks are delivered on the main thread
	 * after onCreate returns, so the initControllers call here runs first and builds OpenApiHelper
	 * with the edition chosen from the package name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        mpnReceiver = new MpnReceiver();
        notifyHandler = new NotifyHandler();

		doBindGetEventService();
		doBindFWService();
		doBindLATService();
		
		String packageName = getPackageName();
		Boolean isPlusApp = false;
		if(packageName.compareToIgnoreCase("com.drarano.mydlinkplus")==0)
		{
			isPlusApp = true;
		}

		// Read back as a Boolean by "id_changeselection"; storing it here keeps that unboxing from
		// failing.
		getDataManager().put("id_IsPlusApp", isPlusApp);
		if(isPlusApp)
			apiType = OpenApiHelper.AppEdition.PLUS_RETAIL;

    	// Checked after the plus package, though both checks cannot match the same package name.
    	if(packageName.compareToIgnoreCase("com.drarano.mydlinkbaby")==0)
    		apiType = OpenApiHelper.AppEdition.BABYCAM_RETAIL;

		initControllers();
		getDataManager().put("id_APPVer", apiType);

        // Starts outside the setup flow so the push receiver shows messages.
        getDataManager().put("id_isSetupFlow", false);

		getDataManager().put("id_unsupported_mydlink", LiteConfig.getInstance().getUnsupportedDefault());
        getDataManager().put("id_unsupported_myhome", LiteConfig.getInstance().getUnsupportedHome());

        // bind the process to networks without internet access (e.g. a camera's access point)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // The request includes the INTERNET capability by default; removing it lets cellular
            // or Wi-Fi networks without internet match. Each onAvailable then binds all of the
            // process's traffic to the latest matching network.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        connectivityManager.bindProcessToNetwork(network);
                    }
                }
            });
        }
	}
	
	/**
	 * The base activity receives a new SessionManager as its controller object.
	 */
	@Override
	protected Object createController()
	{
		return new SessionManager();
	}

	/**
	 * Shows the intro on the first launch of a version unless the hideIntro resource is true;
	 * otherwise it shows the landscape login or the portrait device tabs. isFirstLaunch writes its
	 * flag, so the intro is chosen at most once per version.
	 */
	@Override
	protected Fragment createInitialFragment()
	{
		Fragment fragment = null;
		final boolean is_first = isFirstLaunch();
		if(is_first && !getResources().getBoolean(R.bool.hideIntro))
		{
			fragment = new IntroFragment();
		}
		else{

			boolean h = LiteUtils.isLandscape(MainActivity.this);
			if (h) {
				fragment = new LoginLandFragment();
			} else {
				fragment = new DevTabFragment();
			}
		}
		return fragment;
	}
	
	@Override
	protected void onDestroy()
	{
		// All three services are unbound before the temporary playback files are deleted and the
		// superclass tears down.
		doUnbindGetEventService();
        doUnbindFWService();
		doUnbindLATService();
		clearPlaybackTemp();
		super.onDestroy();
	}
	
	/**
	 * Locks the orientation to match what LiteUtils.isLandscape reports, so the layout chosen at
	 * startup is not rotated away.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		boolean h = LiteUtils.isLandscape(MainActivity.this);
		if(h)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Registers the push receiver and raises the main flag while the activity is started; onStop
	 * undoes both, so pushes are handled only while the activity is visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LiteUtils.setMainFlag(true);
		IntentFilter mpnFilter = new IntentFilter();
		mpnFilter.addAction(mpnAction);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(mpnReceiver, mpnFilter, RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(mpnReceiver, mpnFilter);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		LiteUtils.setMainFlag(false);
		this.unregisterReceiver(mpnReceiver);
	}
	
	/**
	 * Handles app-level events: toggling the tablet master pane, timed and login announcements,
	 * and promotions.
	 */
	@Override
	public void onAppEvent(String eventID, Object params)
	{
		if(eventID.equals("id_hide_masterview"))
		{
			boolean h = LiteUtils.isLandscape(MainActivity.this);
			if(h)
			{
				MasterDetailFragment masterDetail = (MasterDetailFragment)findFragmentByTag("FgmtMasterDetailEx");
				if(masterDetail != null)
				{					
					masterDetail.setMasterVisible(false);
				}
			}
		}
		else if(eventID.equals("id_show_masterview"))
		{
			boolean h = LiteUtils.isLandscape(MainActivity.this);
			if(h)
			{
				MasterDetailFragment masterDetail = (MasterDetailFragment)findFragmentByTag("FgmtMasterDetailEx");
				if(masterDetail != null)
				{					
					masterDetail.setMasterVisible(true);
				}
			}
		}
		else if(eventID.equals("id_announcement"))
		{
			if(params != null && params instanceof NewsDownloadTask.NewsItem)
			{
				NewsDownloadTask.NewsItem newsItem = (NewsDownloadTask.NewsItem)params;
				// Timestamps arrive in seconds and are multiplied by 1000 to compare with
				// currentTimeMillis. For example, a start of 1700000000 becomes 1700000000000 ms,
				// and the news shows only when now is strictly between start and end.
				long startDate = Long.valueOf(newsItem.startTimestamp)*1000;
				Long.valueOf(newsItem.releaseTimestamp).longValue();
				long endDate = Long.valueOf(newsItem.endTimestamp)*1000;
				
				long now = System.currentTimeMillis();

				SharedPreferences sp = this.getSharedPreferences("id_announcement", 0);
				SharedPreferences urgent_sp = this.getSharedPreferences("id_urgentnewscrc", 0);
				String old_crc = urgent_sp.getString("news_crc", "");

				// a changed news crc shows the urgent news again
				if(!LiteUtils.getEncKey().equals(old_crc))
				{
					urgent_sp.edit().putString("news_crc", LiteUtils.getEncKey()).commit();
					sp.edit().putBoolean("urgent", true).commit();
				}

				if(now>startDate && now<endDate)
				{
					sp = this.getSharedPreferences("id_announcement", 0);
					if(sp.getBoolean("urgent", true))
					{
						sp.edit().putBoolean("urgent", false).commit();

						showAnnouncement(newsItem);
					}
				}
			}
		}
		else if(eventID.equals("id_announcement_login"))
		{
			if(params != null && params instanceof NewsDownloadTask.NewsItem)
			{
				NewsDownloadTask.NewsItem newsItem = (NewsDownloadTask.NewsItem)params;
				showAnnouncement(newsItem);
			}
		}
		else if(eventID.equals("id_promotion"))
		{
			if(params != null && params instanceof Announcement)
			{
				Announcement announcement = (Announcement)params;
				// Attribute values go through String.valueOf, so a missing "header", "content" or
				// "cta" appears as the text "null".
				HashMap map = announcement.getAttributes();

				String key = announcement.getName();
				String cont_acmt1 = String.valueOf(map.get("header"));
				String cont_acmt2 = String.valueOf(map.get("content"));
				String cont_acmt3 = String.valueOf(map.get("cta"));
				String cont_url = announcement.getUrl();

				// A promotion URL with all three markers is rebuilt on the single sign-on base
				// address, with the access token, expiry and sub-access token appended when
				// SessionManager holds a sub-access result, and without them otherwise.
				if (cont_url.contains("sso.vendor.example") && cont_url.contains("redirect_to") && cont_url.contains("mydlink_trade_in")) {
					OpenApiUtils.SubAccessTokenResult subAccessTokenResult = SessionManager.getSubAccessResult();
					if (subAccessTokenResult != null) {
						String accessToken = subAccessTokenResult.getAccessToken();
						String expiresIn = subAccessTokenResult.getExpiresIn();
						String subAccessToken = subAccessTokenResult.getSubAccessToken();

						cont_url = "https://sso.vendor.example/oauth?redirect_to=mydlink_trade_in";
						cont_url += "?access_token=" + accessToken;
						cont_url += "&expires_in=" + expiresIn;
						cont_url += "&api_site=" + subAccessToken;
					}
					else{
						cont_url = "https://sso.vendor.example/oauth?redirect_to=mydlink_trade_in";
					}
				}

				showPromotion(cont_acmt1, cont_acmt2, cont_acmt3, cont_url, announcement);

				// Marks the promotion as shown under the announcement name after the dialog is
				// displayed.
				LiteUtils.markPromotionShown(this, key);

                boolean h = LiteUtils.isLandscape(MainActivity.this);
                if(h)
                {
                    // In landscape the menu's action bar is refreshed after the promotion, and
                    // getMenuFragment must return a MenuFragment for the cast.
                    MenuFragment menuFragment = (MenuFragment) SessionManager.getMenuFragment();
                    menuFragment.refreshActionBarInfo();
                }
			}
		}
	}

	/**
	 * Every page event first becomes lastAction and clears the setup-flow flag; branches below may
	 * then overwrite lastAction or reset it to an empty string.
	 */
	@Override
	public void onPageEvent(String eventID, Object params)
	{
		lastAction = eventID;
		getDataManager().put("id_isSetupFlow", false);

		// Maintenance and service shutdown both show their dialog, log the user out, reset the
		// root to the login or device tab page by orientation, and set the area to Lib_None.
		if(eventID.equals("id_maintenance"))
		{
			showMaintenanceDialog();
			SessionManager.setLoggedIn(false);

			boolean h = LiteUtils.isLandscape(MainActivity.this);
			if(h)
			{
				showRootFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand",
						R.anim.leftright_fadein, R.anim.leftright_fadeout, R.anim.rightleft_fadein, R.anim.rightleft_fadeout);
			}
			else {
				try{
					showRootFragment(new DevTabFragment());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			currentLibType = LibType.Lib_None;
		}
		else if(eventID.equals("id_service_shutdown")) {
            showServiceShutdownDialog();
            SessionManager.setLoggedIn(false);

			boolean h = LiteUtils.isLandscape(MainActivity.this);
			if(h)
			{
				showRootFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand",
						R.anim.leftright_fadein, R.anim.leftright_fadeout, R.anim.rightleft_fadein, R.anim.rightleft_fadeout);
			}
			else {
				try{
					showRootFragment(new DevTabFragment());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

            currentLibType = LibType.Lib_None;
        }
		else if(eventID.equals("WizardDeviceList") ||
			eventID.equals("WizardLiveView") ||
			eventID.equals("FinishSetupDirect") ||
			eventID.equals("FinishSetupPLC") ||
			eventID.equals("FinishSetupEthernet") || 
			eventID.equals("FinishSetupCancel")) 
		{
			currentLibType = LibType.Lib_Wizard;

			if(SessionManager.getWizardStep() != 1)
			{
				try
				{
                    // The logger is fetched and then initialized with the same controller and log
                    // directory before sending; failures are printed and the navigation still
                    // runs.
                    SetupLogger setupLogger = SetupLogger.getInstance(this, (OpenApiHelper)getDataManager().get("id_openapi_ctrl"),
                            LiteUtils.getLogDirectory(this));
                    setupLogger.init(this, (OpenApiHelper)getDataManager().get("id_openapi_ctrl"),
                            LiteUtils.getLogDirectory(this));
                    setupLogger.startSendingLogs();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			DeviceUtils.saveUserData(this, getDataManager(), null);
			
			SessionManager.getWizardStep();
			
			boolean h = LiteUtils.isLandscape(getApplicationContext());
			if(h)
			{
				navigateTo("FgmtMasterDetailEx");
			}
			else {
				navigateTo("FgmtDevTab");
			}
		}
		else if(eventID.equals("id_updatedevice"))
		{
			currentLibType = LibType.Lib_Camera;

            refreshTabletDevList();
		}
		else if(eventID.equals("id_binddevice"))
		{
			currentLibType = LibType.Lib_Camera;
			lastAction = "id_binddevice";
			bindDevicePending = true;

			boolean h = LiteUtils.isLandscape(getApplicationContext());
			if(h == false){
				navigateTo("FgmtDevTab");
			}
			else {
				MasterDetailFragment  masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
				if (masterDetail != null) {
					masterDetail.popBackStackToThis();
					masterDetail.showDetailFragment(new JoinMydlinkFragment(), "FgmtJoinToMydlink");

					currentLibType = LibType.Lib_None;
					lastAction = "";
				}
			}
		}
		else if(eventID.equals("id_firmwareupgrade"))
		{
			currentLibType = LibType.Lib_Camera;
			lastAction = "id_firmwareupgrade";
			firmwareUpgradePending = true;

			// params must be the device id String; it is stored for the upgrade and checked again
			// by "id_clearselection".
			String mydlink_id = (String)params;
			getDataManager().put("id_upfw_mydlinkid", mydlink_id);

			boolean h = LiteUtils.isLandscape(getApplicationContext());
			if(h == false){
				navigateTo("FgmtDevTab");
			}
			else {
				MasterDetailFragment  masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
				if (masterDetail != null) {
					masterDetail.popBackStackToThis();
					RemoteDeviceFragment remoteFragment = masterDetail.getRemoteFragment();
					if (remoteFragment != null) {
						// The remote list's focus is cleared before the upgrade starts from the
						// master list.
						remoteFragment.updateFocusAdapter("");
						remoteFragment.doUpgradeFirmware();
					}
				}
			}
		}
		else if(eventID.equals("id_change_cam_wifi_status"))
		{
			currentLibType = LibType.Lib_Camera;
			// lastAction becomes "id_change_wifi", not the event ID, and "id_clearselection"
			// restores that same value.
			lastAction = "id_change_wifi";
			chlatPending = true;
			getDataManager().put("id_chlat_camera", params);

			boolean h = LiteUtils.isLandscape(getApplicationContext());
			if(h == false){
				navigateTo("FgmtDevTab");
			}
			else {
                MasterDetailFragment masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
				if (masterDetail != null) {
					masterDetail.popBackStackToThis();
					RemoteDeviceFragment remoteFragment = masterDetail.getRemoteFragment();
                    if (remoteFragment != null) {
                        remoteFragment.updateFocusAdapter("");
						remoteFragment.applyWifiChange();
                    }
				}
			}
		}
		else if(eventID.equals("id_clearselection"))
		{
			if(bindDevicePending)
			{
				lastAction = "id_binddevice";
				bindDevicePending = false;
				return;
			}
			else if(firmwareUpgradePending)
			{
				// lastAction is restored only when a firmware target was stored; otherwise it
				// stays "id_clearselection".
				if(getDataManager().get("id_upfw_mydlinkid")!=null)
				{
					lastAction = "id_firmwareupgrade";
				}
				firmwareUpgradePending = false;
				return;
			}
			else if(chlatPending)
			{
				if(getDataManager().get("id_chlat_camera")!=null)
				{
					lastAction = "id_change_wifi";
				}
				chlatPending = false;
				return;
			}
			else if(updateDevicePending)
			{
				lastAction = "id_updatedevice_clearselection";
				updateDevicePending = false;
				return;
			}
            else if(cameraPasswordPending)
            {
                lastAction = "id_change_camera_password";
                cameraPasswordPending = false;
            }

			// In landscape, null params clear the focus; otherwise the focus is cleared only when
			// the selected device matches params ignoring case, and a missing master-detail
			// fragment is reported through AnalyticsHelper instead.
			boolean h = LiteUtils.isLandscape(getApplicationContext());
			if(h)
			{
				String deviceId = SessionManager.getSelectedDeviceId();

				if(params == null)
				{
					clearTabletSelection("");
					return;
				}

				String clearDeviceId = (String)params;
				
				if(deviceId.equalsIgnoreCase(clearDeviceId))
				{
					MasterDetailFragment masterDetail = (MasterDetailFragment)findFragmentByTag("FgmtMasterDetailEx");
					if (masterDetail == null) 
					{
						AnalyticsHelper.trackError(this);
						return;
					}

                    clearTabletSelection("");
                }
			}
		}
		else if(eventID.equals("id_updatedevice_clearselection"))
		{
			currentLibType = LibType.Lib_Camera;
			lastAction = "id_updatedevice_clearselection";
			updateDevicePending = true;


			if (LiteUtils.isLandscape(getApplicationContext())) {
				SessionManager.setSelectedDeviceId("");
				MasterDetailFragment masterDetail = (MasterDetailFragment)findFragmentByTag("FgmtMasterDetailEx");
				if (masterDetail != null) {
					masterDetail.popBackStackToThis();
				}

                refreshTabletDevList();

                currentLibType = LibType.Lib_None;
                lastAction = "";
                return;
			}
			else
				navigateTo("FgmtDevTab");
		}
		else if(eventID.equals("id_changeselection"))
		{
			boolean bPlus = (Boolean)getDataManager().get("id_IsPlusApp");
			if(bPlus)
			{
				boolean h = LiteUtils.isLandscape(getApplicationContext());
				if(h)
				{

					String selectedId = (String)params;
					if(selectedId!= null)
					{
						clearTabletSelection(selectedId);
					}
				}
			}
			
			currentLibType = LibType.Lib_None;
			lastAction = "";
		}
		else if(eventID.equals("id_run_notification"))
		{
			boolean h = LiteUtils.isLandscape(getApplicationContext());
			if(h)
			{
				MasterDetailFragment masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
				if (masterDetail != null) {
					masterDetail.showDetailFragment(new NotificationFragment(), "Notification");
				}
			}
			else
			{
				addFragment(new NotificationFragment(), "Notification");
			}
			
			currentLibType = LibType.Lib_None;
			lastAction = "";
		}
        else if(eventID.equals("id_change_camera_password"))
        {
            currentLibType = LibType.Lib_Camera;
            lastAction = "id_change_camera_password";
            cameraPasswordPending = true;

            boolean h = LiteUtils.isLandscape(getApplicationContext());
            if(h == false){
                navigateTo("FgmtDevTab");
            }
            else {
                MasterDetailFragment masterDetail = (MasterDetailFragment) findFragmentByTag("FgmtMasterDetailEx");
                if (masterDetail != null) {
                    masterDetail.popBackStackToThis();
                    RemoteDeviceFragment remoteFragment = masterDetail.getRemoteFragment();
                    if (remoteFragment != null) {
                        remoteFragment.updateFocusAdapter("");
                    }

                    refreshTabletDevList();

                    currentLibType = LibType.Lib_None;
                    lastAction = "";
                }
            }
        }
        else if(eventID.equals("CNVR_NextToMotionPage")
                ||eventID.equals("CNVR_NextToSoundPage")
                ||eventID.equals("CNVR_NextToTemperaturePage")) {
            onCnvrPage(eventID, params);
        }
	}
}
