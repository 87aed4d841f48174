/*
 * Single shared controller that drives a BleDevice and turns its DeviceListener callbacks into
 * Handler messages for one EventListener2. Each callback posts a `MSG_*` code in `what`, with the
 * device, the action or the parsed data in `obj`. The listener then receives it on the thread
 * whose Looper the handler was bound to. Request methods forward to the current device and do
 * nothing without one. Wi-Fi state and bind status are polled on delayed posts until the device
 * reports ready or a retry limit ends in MSG_TIMEOUT.
 */
package app.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.log.AppLog;

public class BleController implements BleDevice.DeviceListener
{
	private String TAG="BLECtrl";
	private Context context;
	private BleDevice device;
	private static BleController instance = null;
	private EventListener2 listener;
	/**
	 * Built in the constructor with the no-argument Handler, so it binds to the Looper of the
	 * thread that first calls getInstance. All listener calls and delayed queries run there.
	 */
	private EventHandler handler;
    private boolean connecting;
    /**
     * These count the re-queries made since the last query with reset set to true.
     */
    private int wifiStateRetries;
    private int bindStatusRetries;
    /**
     * These are the values carried in `msg.what`. Codes 4, 7, 9 and 16 have no constant.
     */
    public static int MSG_TIMEOUT = 0;
    public static int MSG_UNLOCK_OK = 1;
    public static int MSG_CONNECTED = 2;
    public static int MSG_SERVICE_READY = 3;
    public static int MSG_WIFI_STATE_OK = 5;
    public static int MSG_DISCONNECTED = 6;
    public static int MSG_AP_INFO= 8;
    public static int MSG_CONNECT_WIFI_OK = 10;
    public static int MSG_SET_DEVICE_INFO_OK = 11;
    public static int MSG_SET_PASSWORD_OK = 12;
    public static int MSG_MYDLINK_INFO = 13;
    public static int MSG_SET_REG_FLAG_OK = 14;
    public static int MSG_RESTART_OK = 15;
    public static int MSG_IP_INFO = 17;
    public static int MSG_BIND_MYDLINK_OK = 18;
    public static int MSG_BIND_STATUS_OK = 19;
    public static int MSG_DEVICE_INFO = 20;
    
	/**
	 * Reads the listener at delivery time, so a message handled while no listener is set is
	 * dropped.
	 */
	class EventHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			Object obj = msg.obj;
			int what = msg.what;
			if(listener != null)
				listener.onEvent(what,obj);
			super.handleMessage(msg);
		}
	}
	private BleController(Context context)
	{
		handler  = new EventHandler();
		this.context=context;
		this.connecting=false;
	}
	/**
	 * Registers this controller as the listener before connect, so connection callbacks reach it.
	 */
	private void attachDevice()
	{
		if(device != null)
		{
			connecting = false;
			device.reset();
			device.setListener(this);
			device.connect(this.context);
		}
	}
	
	/**
	 * With a null context this only returns whatever instance already exists. The first non-null
	 * context creates the instance.
	 */
	public static BleController getInstance(Context context)
	{
		if(instance == null && context != null)
		{
			instance = new BleController(context);
		}
		if( context != null && instance.context == null )
		{
			instance.context = context;
		}
		return instance;
	}
	/**
	 * Like the other callbacks, this ignores events while no device is set, and it only logs any
	 * exception thrown while posting.
	 */
	public void onDeviceInfo(BleDevice.DeviceInfo deviceinfo) {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onReceiceDeviceInfo","mBLEdevice = null");
				return;
			}
			AppLog.log(TAG,"onReceiceDeviceInfo",device.getDeviceName());
			Message msg = handler.obtainMessage(MSG_DEVICE_INFO, deviceinfo);
			msg.sendToTarget();
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onReceiceDeviceInfo", "Exception = "+e.getMessage());
		}
	}

	public void onConnected() {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onConnect","mBLEdevice = null");
				return;
			}
			AppLog.log(TAG,"onConnect",device.getDeviceName());
			Message msg = handler.obtainMessage(MSG_CONNECTED,device);
			msg.sendToTarget();
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onConnect", "Exception = "+e.getMessage());
		}
	}
	public void onApList(ApListParser apList) {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onReceiveApInfo","mBLEdevice = null");				
				return;
			}
			AppLog.log(TAG,"onReceiveApInfo",device.getDeviceName());
			AppLog.logDetail(TAG,"onReceiveApInfo",apList.getApList().toString());
			Message msg = handler.obtainMessage(MSG_AP_INFO,apList);
			msg.sendToTarget();
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onReceiveApInfo", "Exception = "+e.getMessage());
		}
	}
	/**
	 * The error code is only logged. The listener gets MSG_TIMEOUT with the failed action, which
	 * is the same code used when polling runs out.
	 */
	public void onFailed(BleDevice.Action action, int errCode) {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onFail","mBLEdevice = null");
				return;
			}
			AppLog.log(TAG,"onFail","action - "+action+" failure status "+errCode);
			Message msg = handler.obtainMessage(MSG_TIMEOUT,action);
	        msg.sendToTarget();
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onFail","Exception = "+e.getMessage());
		}
	}	
	/**
	 * Only some actions produce a message. GetApList, GetWiFiSetting, GetDeviceInfo and GetRegFlag
	 * are only logged here.
	 */
	public void onSuccess(BleDevice.Action action) {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onSuccess",("mBLEdevice = null"));
				return;
			}
			AppLog.log(TAG,"onDisconnect",device.getDeviceName());
			AppLog.log(TAG,"onSuccess","device status = "+device.getRssi());
			
			switch(action)
			{
			case Unlock:
				AppLog.log(TAG,"onSuccess","unlock device success!");
				Message msg = handler.obtainMessage(MSG_UNLOCK_OK,action);
			    msg.sendToTarget();
			    break;
			case GetApList:
				AppLog.log(TAG,"onSuccess","get ap list success!");
			    break;
			case GetWiFiSetting:
				AppLog.log(TAG,"onSuccess","get wifi setting success!");
			    break;
			case SetWiFiSetting:
				AppLog.log(TAG,"onSuccess","set wifi setting success!");
				// A successful Wi-Fi setting chains straight into connectWifi, so the caller next
				// sees MSG_CONNECT_WIFI_OK and never a message for the setting itself.
				if(device != null)
				{
					device.connectWifi();
				}
				break;
			case GetWiFiState:
				AppLog.log(TAG,"onSuccess","get wifi state success!");
				// poll again until the device reports wifi ready, up to 15 times
				if(device.isWifiEnabled() == true)
			    {
					Message msg1 = handler.obtainMessage(MSG_WIFI_STATE_OK,action);
				    msg1.sendToTarget();
			    }
			    else
			    {
			    	// After queryWifiState(true) the counter starts at 0. Fifteen not-ready
			    	// results each schedule a query 4000 ms later, and the sixteenth yields
			    	// MSG_TIMEOUT, which is about 60 s of waiting.
			    	if(wifiStateRetries < 15)
			    	{
			    		wifiStateRetries++;
			    		scheduleWifiStateQuery();
			    	}
			    	else
			    	{
			    		Message msg2 = handler.obtainMessage(MSG_TIMEOUT, action);
			    	    msg2.sendToTarget();
			    	}
			    }
			    break;
			case ConnectWiFi:
				AppLog.log(TAG,"onSuccess","connect wifi success!");
				
				Message msg3=handler.obtainMessage(MSG_CONNECT_WIFI_OK,action);
				msg3.sendToTarget();
				break;
			case GetIpInfo:
				AppLog.log(TAG,"onSuccess","get ip info success!");
				Message msg4 = handler.obtainMessage(MSG_IP_INFO,action);
				msg4.sendToTarget();
				break;
			case GetDeviceInfo:
				AppLog.log(TAG,"onSuccess","get device info success!");
				break;
			case SetDeviceInfo:
				AppLog.log(TAG,"onSuccess","set device info success!");
				Message msg5 = handler.obtainMessage(MSG_SET_DEVICE_INFO_OK,action);
				msg5.sendToTarget();
				break;
			case SetDevicePassword:
				AppLog.log(TAG,"onSuccess","set device password success!");
				Message msg6 = handler.obtainMessage(MSG_SET_PASSWORD_OK,action);
				msg6.sendToTarget();
				break;
			case GetRegFlag:
				AppLog.log(TAG,"onSuccess","get register flag success!");
				break;
			case SetRegFlag:
				AppLog.log(TAG,"onSuccess","set register flag success!");
				Message msg7 = handler.obtainMessage(MSG_SET_REG_FLAG_OK,action);
				msg7.sendToTarget();
				break;
			case GetMydlinkInfo:
				AppLog.log(TAG,"onSuccess","get mydlink info success!");
				Message msg8 = handler.obtainMessage(MSG_MYDLINK_INFO,action);
				msg8.sendToTarget();
				break;
			case BindMydlink:
				AppLog.log(TAG,"onSuccess","bind mydlink success!");
				Message msg9 = handler.obtainMessage(MSG_BIND_MYDLINK_OK,action);
				msg9.sendToTarget();
				break;
			case RestartService:
				AppLog.log(TAG,"onSuccess","restart service success!");
				Message msg10 = handler.obtainMessage(MSG_RESTART_OK,action);
				msg10.sendToTarget();
				break;
			case GetBindStatus:
				AppLog.log(TAG,"onSuccess","get bind status success!");
				// poll again until the binding is ready, up to 30 times
				if(device.isSettingReady() == true)
				{
					Message msg11 = handler.obtainMessage(MSG_BIND_STATUS_OK,action);
					msg11.sendToTarget();
				}
				else
				{
					// Thirty retries at 2000 ms give about 60 s before MSG_TIMEOUT.
					if(bindStatusRetries < 30)
					{
						bindStatusRetries++;
						scheduleBindStatusQuery();
					}
					else
					{
						Message msg11 = handler.obtainMessage(MSG_TIMEOUT,action);
			            msg11.sendToTarget();
					}
				}
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onSuccess","Exception = "+e.getMessage());
		}
	}
	public void onServicesReady() {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onServiceReady","mBLEdevice = null");
				return;
			}
			AppLog.log(TAG,"onServiceReady","Device = "+device.getDeviceName());
			Message msg = handler.obtainMessage(MSG_SERVICE_READY,device);
	        msg.sendToTarget();
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onServiceReady","Exception = "+e.getMessage());
		}
	}	

	/**
	 * The device is closed before the listener hears of it. The message carries no object.
	 */
	public void onDisconnected() {
		try
		{
			if( device == null )
			{
				AppLog.log(TAG,"onDisconnect","mBLEdevice = null");
				return;
			}
			AppLog.log(TAG,"onDisconnect",device.getDeviceName());
			connecting = false;
			device.close();
			Message msg = handler.obtainMessage(MSG_DISCONNECTED,null);
	        msg.sendToTarget();		
		}
		catch(Exception e)
		{
			AppLog.log(TAG,"onDisconnect","Exception = "+e.getMessage());
		}
	}
	/**
	 * Nothing happens if the device is already connected. Otherwise it replaces the current device
	 * and connects.
	 */
	public void connectDevice(BleDevice bledev) { 		
    	if(bledev.isConnected() == false)
    	{
    		this.device = bledev;
    		this.attachDevice();
    	}
    }
	/**
	 * The device field is kept, so later callbacks still pass the null check.
	 */
	public void releaseDevice()
	{
		if(this.device != null)
		{
			connecting = false;
			device.reset();
			device.close();
		}
	}
	/**
	 * The list comes back through onApList as MSG_AP_INFO, with the ApListParser as the object.
	 */
	public void enableDevice()
	{		
		if( device != null ) 
    	{
			device.requestApList(true);
    	}    	
	}
	public BleDevice getDevice()
	{
		return this.device;
	}

	/**
	 * Callers pass true to start a new polling round. Scheduled retries pass false so the count
	 * keeps growing toward its limit.
	 */
	public void queryBindStatus(boolean reset)
	{
		if (reset) {
			bindStatusRetries = 0;
		}
		if( device != null)
		{
			device.requestBindStatus();
		}
	}	

	public void pollDevice()
	{
		if( device != null ) 
    	{
			device.requestDeviceInfo();
    	}   		
	}
	public void queryWifiState(boolean reset)
	{
		if(reset == true)
		{
			wifiStateRetries = 0;
		}
		if( device != null ) 
    	{			
			device.requestWifiState();
    	}
	}
	/**
	 * Only sends the lock command. The disconnection itself is reported later through
	 * onDisconnected.
	 */
	public void disconnect() {
		try 
		{
			if (device != null)
				device.sendLock();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The query is posted to the handler, so it runs on the handler's thread after 2000 ms.
	 */
	public void scheduleBindStatusQuery()
	{
		handler.postDelayed(new Runnable() 
		{

			public void run() 
			{
				queryBindStatus(false);
			}
		}, 2000);
	}

	public void scheduleWifiStateQuery()
	{
		handler.postDelayed(new Runnable() 
		{

			public void run() 
			{
				queryWifiState(false);
			}
		}, 4000);
	}
	
	
	/**
	 * The listener is cleared only if it is the one passed in, so an older listener cannot remove
	 * a newer one.
	 */
	public void removeListener(EventListener2 listener2) {
		if(this.listener == listener2)
			this.listener = null;
	}

	/**
	 * Unlike connectDevice, this neither attaches the device nor connects it.
	 */
	public void setDevice(BleDevice bleDevice) {
		this.device = bleDevice;
	}
	public void setListener(EventListener2 listen) {
		this.listener = listen;
	}
	public void setWifiSettings(String SSID,String Channel,String Key,
			String WifiMode,String Secuirty)
	{
		if(device != null)
		{
			device.sendWifiSetting(SSID, Channel, Key, WifiMode,Secuirty);
		}
	}
	
	public void sendPassword(String psd)
	{
		if(device != null)
		{
			device.setUserPassword(psd);
		}
	}
}
