/*
 * Drives local setup of camera devices over the DCP protocol through one shared DCPUtility: it
 * finds devices on the LAN, checks and sets passwords, reads and changes network settings,
 * restarts services and binds a device to a user account. A caller first calls attach with the
 * target device. Each operation then sets the timeout, retry count, handler and command on the
 * shared utility and calls start. Replies arrive as Messages on that operation's private Handler,
 * which updates the attached DCPDevice and calls the caller's listener. Binding is a chain of
 * DCP_EVENT messages on one handler: force restart, a delayed registration-flag command, polling
 * for a changed device token, an OpenAPI call on a worker thread, and a closing restart.
 */
package com.drarano.mydlinkbase.controller;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.mydlink.util.Base64;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.dcp.DCPMessage;
import com.drarano.mydlinkbase.dcp.DCPTool;
import com.drarano.mydlinkbase.dcp.DCPUtility;
import com.drarano.mydlinkbase.entity.PPPoEInfo;
import com.drarano.mydlinkbase.entity.StaticIPInfo;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.parameterized.PsdController;
import com.drarano.mydlinkbase.util.Base64EncoderDecoder;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.util.ArrayList;
import java.util.List;

/**
 * DCP 控制器
 */
public class DCPController {

	/**
	 * Created lazily by getInstance, so every caller shares the same handlers, device and scan
	 * list.
	 */
	private static DCPController mInstance;
	/**
	 * Rebuilt by each scan thread and filled by addDCPDeviceToList, with no two entries sharing a
	 * MAC; getDCPDeviceList returns this same list object.
	 */
	private ArrayList<DCPDevice> mLocalDevicesList = new ArrayList<DCPDevice>();
	private ScanThread scanThreadForLocalList;
	/**
	 * Set by startScanWifiAp and cleared by stopThread or by the normal end of WifiApThread; while
	 * it is true, scanDCPDevices does nothing.
	 */
	private boolean isScanBabyCam = false;
	private ScanDCPDeviceHandler scanDeviceHandler;
	private ScanDCPDeviceHandler scanWifiApHandler;
	private WifiApThread scanThreadForBabyCam;
	private SearchWirelessHandler searchWirelessHandler;
	private CheckPasswordHandler checkPasswordHandler;
	private NetworkHandler networkHandler;
	private RestartServerHandler restartServerHandler;
	private ForceRestartHandler forceRestartHandler;
	private BindDeviceHandler bindDeviceHandler;
	private CheckInternetConnectionHandler checkInternetConnectionHandler;
	private SetPasswordHandler setPasswordHandler;
	private SetRegisterFlagHandler setRegisterFlagHandler;
	/**
	 * Shared by every operation; each public method resets its timeout, retry count, handler and
	 * command before calling start, so settings from an earlier call do not carry over.
	 */
	private DCPUtility mDCPManager;
	private Base64EncoderDecoder base64;
	/**
	 * Set by attach and read and updated by every device command and reply handler; it is null
	 * until attach is called.
	 */
	private DCPDevice mDCPDevice;
	
	// 设备令牌未更新时的重试次数
	private int mOldTokenRetryCount;
	
	/**
	 * Posted as msg.obj with what 0 to the scan handlers and to bindDeviceHandler, which switch on
	 * it rather than on msg.what.
	 */
	public enum DCP_EVENT {
		DCP_EVENT_DISCOVERY,
		DCP_EVENT_DISCOVERY_SUCCESS,
		DCP_EVENT_BIND_TIMEOUT,
		DCP_EVENT_BIND_FAIL,
		DCP_EVENT_BIND_SUCCESS,
		DCP_EVENT_BIND_FORCE_RESTART_FINISH,
		DCP_EVENT_BIND_BEGIN_REGISTER,
		DCP_EVENT_BIND_OPENAPI_BEGIN,
		DCP_EVENT_BIND_OPENAPI_SUCCESS,
		DCP_EVENT_BIND_OPENAPI_FAIL,
		
		// 绑定失败时，将设备的 register_flag 重置为 false
		DCP_EVENT_BIND_RESET_REGISTER_FLAG;
	}
	
	/**
	 * Sent Base64-encoded as the C parameter of the "S" command when a DCP 2.0 device is
	 * force-restarted.
	 */
	public static String CMD_FORCE_KILL = "killall signalc";
	
	/** 绑定失败Handler Message 消息 */
	private static int BIND_ERROR = 99;

	/**
	 * Not synchronized; the handlers are built in the constructor, so they bind to the Looper of
	 * whichever thread calls this first, and that thread must have one.
	 */
	public static DCPController getInstance() {
		if (mInstance == null) {
			mInstance = new DCPController();
		}

		return mInstance;
	}

	/**
	 * Reads this phone's MAC address and hands it to the utility before any command is sent, then
	 * creates each reply handler once so later calls can reuse it.
	 */
	private DCPController() {
		mDCPManager = DCPUtility.getInstance();
		String mac = DCPTool.getMacAddress(MydlinkApp.getAppContext());
		mDCPManager.setMac(mac);

		base64 = new Base64EncoderDecoder();
		setPasswordHandler = new SetPasswordHandler();
		checkInternetConnectionHandler = new CheckInternetConnectionHandler();
		scanDeviceHandler = new ScanDCPDeviceHandler();
		scanThreadForLocalList = new ScanThread(scanDeviceHandler);

		scanWifiApHandler = new ScanDCPDeviceHandler();
		scanThreadForBabyCam = new WifiApThread(scanWifiApHandler);

		searchWirelessHandler = new SearchWirelessHandler();
		checkPasswordHandler = new CheckPasswordHandler();
		networkHandler = new NetworkHandler();
		restartServerHandler = new RestartServerHandler();
		forceRestartHandler = new ForceRestartHandler();
		setRegisterFlagHandler = new SetRegisterFlagHandler();
		bindDeviceHandler = new BindDeviceHandler();
	}

	/**
	 * 依附到一个DCP 设备上
	 * 
	 * @param dcpDevice
	 */
	public void attach(DCPDevice dcpDevice) {
		// Must be called before any device operation or reply handler runs, since they all
		// dereference mDCPDevice.
		mDCPDevice = dcpDevice;
	}

	/**
	 * 停止DCP 的全部运作
	 */
	public void stopDCP() {
		mDCPManager.stop();
	}

	/**
	 * 绑定Device 到一个账户中 步骤一：力制重置Device： ->① reset ->② netmode 步骤二：设置registration
	 * flag：① private → ② registration ③ device token →④ OpenApi →⑤ 成功
	 * 
	 * @param account
	 * @param password
	 */
	public void bindDeviceToAccount(String account, String password,
			final OnBindDeviceListener listener) {
		// The listener and credentials are stored first because bindDeviceHandler reads them only
		// later, when DCP_EVENT_BIND_OPENAPI_BEGIN arrives after the restart and the registration
		// steps.
		bindDeviceHandler.setListener(listener);
		bindDeviceHandler.setAccountInfo(account, password);
		// The restart callbacks are turned into events on bindDeviceHandler so the next binding
		// step runs on that handler's thread.
		forceRestartDevice(new OnForceRestartListener() {
			@Override
			public void onForceRestartTimeout() {
				bindDeviceHandler.sendMessage(bindDeviceHandler.obtainMessage(
						0, DCP_EVENT.DCP_EVENT_BIND_TIMEOUT));
			}

			@Override
			public void onFinish() {
				bindDeviceHandler.sendMessage(bindDeviceHandler.obtainMessage(
						0, DCP_EVENT.DCP_EVENT_BIND_FORCE_RESTART_FINISH));
			}
		});
	}

	/**
	 * 设定Device 的 注册状态 0：private 1：registration
	 * 
	 * @param flag
	 */
	public void setRegisterFlag(int flag) {
		// The flag is kept on the handler so its reply code can tell a reset (0) from a
		// registration (1). BindDeviceHandler calls this with 1 to register and with 0 to undo
		// registration after a failure.
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(3);

		setRegisterFlagHandler.setRegisterFlag(flag);
		mDCPManager.setHandler(setRegisterFlagHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(2),
				"G=" + flag);
		mDCPManager.start();
	}

	/**
	 * 绑定设备 到mydlink 账号中
	 */
	private void bindDeviceToAccountByOpenapi(final String account,
			final String password) {
		// The OpenAPI call runs on its own thread, and every outcome is posted back to
		// bindDeviceHandler. A thrown exception posts BIND_ERROR with a null obj, which ends as
		// onBindDeviceTimeout after a flag reset, or as onBindDeviceFail(null) if the device is
		// not registered.
		new Thread() {
			public void run() {
				try {
					UserOpenApiHelper.bindDeviceToAccount(
							MydlinkApp.getAppContext(), account, password,
							mDCPDevice,
							new UserOpenApiHelper.OnbindDeviceListener() {

								@Override
								public void onBindSuccess() {
									bindDeviceHandler
											.sendMessage(bindDeviceHandler
													.obtainMessage(
															0,
															DCP_EVENT.DCP_EVENT_BIND_OPENAPI_SUCCESS));

								}

								@Override
								public void onBindFail(
										UserOpenApiHelper.BindErrorInfo errorMessage) {
									bindDeviceHandler.sendMessage(bindDeviceHandler
											.obtainMessage(BIND_ERROR,
													errorMessage));

								}
							});
				} catch (Exception e) {
					bindDeviceHandler.sendMessage(bindDeviceHandler
							.obtainMessage(
									BIND_ERROR,
									null));
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 强制 重新启动Device ->① reset ->② netmode
	 */
	public void forceRestartDevice(final OnForceRestartListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(3);
		forceRestartHandler.setListener(listener);
		mDCPManager.setHandler(forceRestartHandler);
		// DCP 2.0 devices get a single Base64-encoded command; ForceRestartHandler then waits for
		// a reply with what 66.
		if ("2.0".equals(mDCPDevice
				.getDcpVersion())) {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					"S", "C"
									+ "=" + Base64.encode(CMD_FORCE_KILL));

		} else {
			// Older devices are toggled in two steps. For mode 0, the expected mode is set to 1
			// and "0=0" is sent. A reply reporting 0 does not match, so the handler sends "0=1". A
			// reply reporting 1 matches, and onFinish is called.
			int netmode = mDCPDevice.getNetworkMode();
			if (netmode == 0) {
				forceRestartHandler.setNetworkMode(1);
				mDCPManager.setCommandToCurrentDevice(
						mDCPDevice,
						String.valueOf(3),
						"0=0");

			} else {
				forceRestartHandler.setNetworkMode(0);
				mDCPManager.setCommandToCurrentDevice(
						mDCPDevice,
						String.valueOf(3),
						"0=1");
			}
		}
		mDCPManager.start();
	}

	/**
	 * 设定DCP Device 的密码
	 */
	public void setDevicePassword(String password,
			final OnSetPasswordListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(3);
		// The plain password is kept on the handler so replies can be checked against it, and so
		// it can be sent again if the first try fails.
		setPasswordHandler.setPassword(password);
		setPasswordHandler.setListener(listener);
		mDCPManager.setHandler(setPasswordHandler);
		// DCP 2.0 uses command class 7 and gets an R result back; older devices use class 2 and
		// echo the password in P.
		if ("2.0".equals(mDCPDevice
				.getDcpVersion())) {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					String.valueOf(7),
					"P=" + password);
		} else {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					String.valueOf(2),
					"P=" + password);
		}

		mDCPManager.start();
	}

	/**
	 * 搜索DCP 设备, (局域网内设备)
	 * 
	 * @param listener
	 */
	public void scanDCPDevices(final OnDCPScanListener listener) {
		Loger.d("---------------", "stopScanWifiAp " + isScanBabyCam);
		// A LAN scan asked for while the Wi-Fi AP scan runs is dropped without calling the
		// listener.
		if (!isScanBabyCam) {
			scanDeviceHandler.setListener(listener);
			// A new thread is built on every call because a Thread can only be started once.
			scanThreadForLocalList = new ScanThread(scanDeviceHandler);
			scanThreadForLocalList.setInterrupt(false);
			scanThreadForLocalList.start();
		}

	}

	public void startScanWifiAp(final OnDCPScanListener listener) {
		// Ends the LAN scan loop after its current sleep; that thread still posts
		// DISCOVERY_SUCCESS to scanDeviceHandler.
		scanThreadForLocalList.setInterrupt(true);
		isScanBabyCam = true;
		scanWifiApHandler.setListener(listener);
		scanThreadForBabyCam = new WifiApThread(scanWifiApHandler);
		scanThreadForBabyCam.start();
	}

	public void stopScanWifiAp() {
		Loger.d("---------------", "stopScanWifiAp");
		// Stops only the thread made by the latest startScanWifiAp, or the unstarted one made in
		// the constructor.
		scanThreadForBabyCam.stopThread();
	}

	/**
	 * DCP 设备发现 周期线程（局域网内设备）
	 */
	private class ScanThread extends Thread {
		private Handler handler;
		/**
		 * Checked only between rounds, so setting it does not cut short a sleep already under way.
		 */
		private boolean interrupt = false;

		public ScanThread(Handler handler) {
			this.handler = handler;
		}

		public void setInterrupt(boolean interrupt) {
			this.interrupt = interrupt;
		}

		/**
		 * Runs up to 4 rounds of about 4 seconds each, roughly 16 seconds in all. Each round sends
		 * the discovery command and then posts DISCOVERY so the handler merges what has been found
		 * so far; the end always posts DISCOVERY_SUCCESS.
		 */
		public void run() {
			// Both lists are emptied first, so the result holds only devices that answer this
			// scan.
			mDCPManager.clearDeviceList();
			mLocalDevicesList.clear();
			mDCPManager.startScan();
			for (int i = 0; (i < 4)
					&& !interrupt; i++) {
				mDCPManager.setCommand("27,1;M=FF:FF:FF:FF:FF:FF;D=ALL");
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage(0,
						DCP_EVENT.DCP_EVENT_DISCOVERY));
			}

			// Scanning is stopped before the helper lists are cleared, so no late answers fill
			// them again.
			mDCPManager.stopScan();
			mDCPManager.clearNewDeviceList();
			mDCPManager.clearUnregisteredDeviceList();
			handler.sendMessage(handler.obtainMessage(0,
					DCP_EVENT.DCP_EVENT_DISCOVERY_SUCCESS));
		}
	}

	/**
	 * WIFI AP 发现周期线程
	 */
	private class WifiApThread extends Thread {
		private Handler handler;
		private boolean interrupt = false;

		public WifiApThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Waits 2 seconds after scanning starts, then runs up to 6 rounds of 7 seconds, about 44
		 * seconds if nothing stops it.
		 */
		public void run() {
			mDCPManager.clearDeviceList();
			mLocalDevicesList.clear();
			mDCPManager.startScan();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for (int i = 0; (i < 6) && !interrupt; i++) {
				mDCPManager.setCommand("27,1;M=FF:FF:FF:FF:FF:FF;D=ALL");
				try {
					Thread.sleep(7000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					this.interrupt();
				}
				Loger.d("---------------", "sleeped");
				// After stopThread, no more DISCOVERY events reach the listener.
				if (!interrupt) {
					handler.sendMessage(handler.obtainMessage(0,
							DCP_EVENT.DCP_EVENT_DISCOVERY));
				}
			}
			// The final stop and the success event happen only on a normal finish; stopThread has
			// already stopped scanning and cleared isScanBabyCam.
			if (!interrupt) {
				Loger.d("---------------", "sleeped  stop scan");
				mDCPManager.stopScan();
				mDCPManager.clearNewDeviceList();
				mDCPManager.clearUnregisteredDeviceList();
				handler.sendMessage(handler.obtainMessage(0,
						DCP_EVENT.DCP_EVENT_DISCOVERY_SUCCESS));
				isScanBabyCam = false;
			}
		}

		/**
		 * Called from another thread. Setting the field ends the loop, and Thread.interrupt wakes
		 * a sleep already under way so the thread exits quickly.
		 */
		public void stopThread() {
			isScanBabyCam = false;
			this.interrupt = true;
			this.interrupt();
			mDCPManager.stopScan();
			mDCPManager.clearNewDeviceList();
			mDCPManager.clearUnregisteredDeviceList();
		}
	}

	/**
	 * Runs on the scan handler's thread each time DISCOVERY arrives. It merges the utility's
	 * current device list into mLocalDevicesList, sets camera types, and skips MACs that are
	 * already listed.
	 */
	private void addDCPDeviceToList() {
		List<DCPDevice> deviceList = mDCPManager.getDeviceList();
		Loger.d("local devices:" + deviceList.size());

		// get device type
		ParameterizedSupportDeviceHelper.DeviceParameters deviceParameters = ParameterizedSupportDeviceHelper.deviceParameters;
		// The local variable is read before this update, so it stays null and camera types are
		// left unset for this pass.
		if (deviceParameters == null) {
			PsdController psdc = PsdController.newInstance();
			psdc.updateLocalTable(MydlinkApp.getAppContext());
		}

		for (int j = 0; j < deviceList.size(); j++) {
			DCPDevice dcpDevice = deviceList.get(j);
			// Devices whose model name lacks this substring are never added to the list.
			if (!dcpDevice.getModelName().contains("DCS")) {
				continue;
			}
			// get device type
			if (deviceParameters != null) {
				String sHwVersion = dcpDevice.getHwVersion();
				// The checks run in a fixed order: the appro, nipca and alpha feature tables
				// first, then the single named model, and UNKNOWN otherwise. A model matching more
				// than one table gets the first match.
				if (deviceParameters.is_feature_appro_by_model(
						dcpDevice.getModelName(), sHwVersion)) {
					dcpDevice.setCameraType(CameraType.APPRO);
				} else if (deviceParameters.is_feature_nipca_by_model(
						dcpDevice.getModelName(), sHwVersion)) {
					dcpDevice.setCameraType(CameraType.NIPCA);
				} else if (deviceParameters.is_feature_alpha_by_model(
						dcpDevice.getModelName(), sHwVersion)) {
					dcpDevice.setCameraType(CameraType.ALPHA);
				}else if (dcpDevice.getModelName().equals("DCS-940L")){ // support to DCS-940L 
					dcpDevice.setCameraType(CameraType.DCS940L);
				}else {
					dcpDevice.setCameraType(CameraType.UNKNOWN);
				}
			}

			// Registered devices are added at the end. Unregistered devices flagged as new are put
			// at index 0, so they appear first.
			if (dcpDevice.isRegistered()) {
				if (isExistedItemInList(dcpDevice)) {
					// do nothing;
				} else {
					mLocalDevicesList.add(deviceList.get(j));
				}
			} else {
				if (isExistedItemInList(dcpDevice)) {
					// do nothing
				} else {
					if (dcpDevice.isNewDevice()) {
						mLocalDevicesList.add(0, dcpDevice);
					} else {
						mLocalDevicesList.add(dcpDevice);
					}
				}
			}
		}

	}

	/**
	 * For example, "3" gives 3, while null or "x" gives defaultValue; no exception leaves this
	 * method.
	 */
	private static int parseIntOrDefault(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Linear search that compares MACs ignoring case, so "aa:bb" and "AA:BB" count as the same
	 * device.
	 */
	private boolean isExistedItemInList(DCPDevice dcpDevice) {
		boolean isExisted = false;
		for (int i = 0; i < mLocalDevicesList.size(); i++) {
			if (mLocalDevicesList.get(i).getMac()
					.equalsIgnoreCase(dcpDevice.getMac())) {
				isExisted = true;
				break;
			}
		}
		return isExisted;
	}

	/**
	 * 检查Device 的互联网链接
	 */
	public void checkInternetConnection(
			final OnCheckInternetConnectionListener listener) {
		// Uses the longest wait here, 100 seconds with 6 retries, since the device must reach the
		// outside network before it replies.
		mDCPManager.setTimeOut(100000L);
		mDCPManager.setRetryCommandTimes(6);
		checkInternetConnectionHandler.setListener(listener);
		mDCPManager.setHandler(checkInternetConnectionHandler);
		if ("2.0".equals(mDCPDevice
				.getDcpVersion())) {
			// DCP 2.0 expects the target host Base64-encoded in U; older devices get it as plain
			// text.
			String urlEncode = base64.encode("www.mydlink.com");
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					String.valueOf(8),
					"C=3;U=" + urlEncode);
		} else {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					String.valueOf(8),
					"C=3;U=www.mydlink.com");
		}

		mDCPManager.start();
	}

	public void searchWirelessNetwork(String ssid,
			final OnSearchWirelessListener listener) {
		// The SSID is stored on the utility so SearchWirelessHandler can read it back and pick it
		// out of the reply.
		mDCPManager.setSsid(ssid);
		mDCPManager.setTimeOut(40000L);
		mDCPManager.setRetryCommandTimes(2);
		searchWirelessHandler.setListener(listener);
		mDCPManager.setHandler(searchWirelessHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(4));
		mDCPManager.start();
	}

	/**
	 * 有密码的Device,检查其密码 正常的其密码状态
	 * 
	 * @param password
	 * @param listener
	 */
	public void checkPasswordAndGetMydlinkNO(String password,
			final OnCheckPasswordListener listener) {
		// The password is stored on the device before sending, because CheckPasswordHandler
		// compares the reply's P with the Base64 form of this value.
		mDCPDevice.setPassword(password);
		mDCPManager.setTimeOut(20000L);
		mDCPManager.setRetryCommandTimes(4);
		checkPasswordHandler.setListener(listener);
		mDCPManager.setHandler(checkPasswordHandler);
		// Older devices are asked with class 2 and reply with P, U and Y. DCP 2.0 devices are
		// asked with class 3 and reply with R, and the handler may then send class 2 itself.
		if (!"2.0".equals(mDCPDevice
				.getDcpVersion())) {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					String.valueOf(2));
		} else {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,
					String.valueOf(3));
		}

		mDCPManager.start();
	}

	/**
	 * 设定Device 的绑定信息（设备令牌、API 站点、mydlink 号码）
	 */
	private void setDeviceBindingInfo(String urlEncode, String deviceToken) {
		// A non-empty Y token wins. Otherwise, only devices not on DCP 2.0 fall back to using the
		// password as the token.
		if(!TextUtils.isEmpty(deviceToken)){
			mDCPDevice.setDeviceToken(deviceToken);
		}else if(!"2.0"
				.equals(mDCPDevice.getDcpVersion())){
			mDCPDevice.setDeviceToken(mDCPDevice.getPassword());
		}
		
		// The first 8 characters, trimmed, become the device number only if they are all digits.
		// For example, "  123456..." gives "123456", while "12ab5678..." leaves the number unset;
		// the API site is set either way.
		if (urlEncode != null && urlEncode.length() >= 8) {
			String deviceNumber = urlEncode.substring(0, 8).trim();
			Loger.d("bind", "dcp 1.0 site:"+ DlinkUtils.getDeviceApiSite(urlEncode));
			mDCPDevice.setApiSite(DlinkUtils.getDeviceApiSite(urlEncode));
			if (deviceNumber.matches("^\\d+$")) { // only numeric numbers are accepted
				mDCPDevice.setDeviceNumber(deviceNumber);
			}
		}

	}

	/**
	 * 获取Device 的网络信息， 如： IP, Port
	 */
	public void getNetworkInfo(final OnNetworkListener listener) {
		// Class 3 with no parameters only reads settings; NetworkHandler copies the ports, IP and
		// modes from the reply.
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(2);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(3));
		mDCPManager.start();
	}

	/**
	 * 对Device进行网络配置，传入 command
	 */
	public void setNetworkInfo(String command,
			final OnNetworkListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(2);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		// The caller's command string is sent as it is, and replies go through the same
		// NetworkHandler as getNetworkInfo.
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(3), command);
		mDCPManager.start();
	}

	/**
	 * 设定 Device 为DHCP 模式
	 */
	public void setNetworkDHCP(final OnNetworkListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(2);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		// Uses the same keys NetworkHandler reads: 0=1 and 6=0 map to network mode 0, and 9=0 maps
		// to connection mode 0.
		String command = "0=1;6=0;9=0";
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(3), command);
		mDCPManager.start();
	}

	/**
	 * 设定Device 为PPPoE 模式
	 */
	public void setNetworkPPPoE(PPPoEInfo pppoeInfo,
			final OnNetworkListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(2);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		// The parameter string comes from PPPoEInfo; this method adds nothing to it.
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(3),
				pppoeInfo.getPPPoESetupCommand());
		mDCPManager.start();
	}

	/**
	 * 设定Device 为固定IP 模式
	 */
	public void setNetworkStaticIP(StaticIPInfo staticIPInfo,
			final OnNetworkListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(2);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(3),
				staticIPInfo.getStaticIPSetupCommand());
		mDCPManager.start();
	}

	/**
	 * 重启Device 服务 只重启 Web server 或 Network;
	 */
	public void restartServer(boolean needWebServer, boolean needNetwork,
			final OnRestartServerListener listener) {
		mDCPManager.setTimeOut(30000L);
		mDCPManager.setRetryCommandTimes(2);
		restartServerHandler.setListener(listener);
		mDCPManager.setHandler(restartServerHandler);
		String command = "";
		// The two flags become L and N values. For example, (false, true) gives "N=1" and (true,
		// false) gives "L=1"; both false send "L=0;N=0".
		if (needWebServer && needNetwork) {
			command = "L=1;N=1";
		} else if (!needWebServer && !needNetwork) {
			command = "L=0;N=0";
		} else if (!needWebServer && needNetwork) {
			command = "N=1";
		} else if (needWebServer && !needNetwork) {
			command = "L=1";
		}
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,
				String.valueOf(9), command);
		mDCPManager.start();
	}

	public ArrayList<DCPDevice> getDCPDeviceList() {
		return mLocalDevicesList;
	}

	public DCPDevice getCurrentDCPDevice() {
		return mDCPDevice;
	}

	/**
	 * DCP 设备扫描异步处理
	 * 
	 */
	private class ScanDCPDeviceHandler extends Handler {
		private OnDCPScanListener listener;

		public void setListener(OnDCPScanListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a DCP_EVENT, and a listener must have been set by scanDCPDevices or
			// startScanWifiAp before any event arrives.
			DCP_EVENT event = (DCP_EVENT) msg.obj;
			switch (event) {
			case DCP_EVENT_DISCOVERY:
				// The list is merged before the listener is told, so onAddDCPDevices always sees
				// the updated list.
				addDCPDeviceToList();
				listener.onAddDCPDevices();
				break;
			case DCP_EVENT_DISCOVERY_SUCCESS:
				listener.onScanFinish();
				break;
			}
		}
	}

	/**
	 * 检查互联网链接的 异步处理
	 * 
	 */
	private class CheckInternetConnectionHandler extends Handler {
		private OnCheckInternetConnectionListener listener;

		public void setListener(OnCheckInternetConnectionListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			// Any reply with what 8 counts as success and its content is not read; what 0 is
			// routed to the timeout callback.
			case 8:
				listener.onConnectionSuccess();
				break;
			case 0:
				listener.onConnectionTimeout();
				break;

			}
		}
	}

	/**
	 * 设定Device的密码 异步处理
	 * 
	 */
	private class SetPasswordHandler extends Handler {
		private OnSetPasswordListener listener;
		private String password;
		private int failTimes = 0;

		public void setPassword(String password) {
			this.password = password;
		}

		public void setListener(OnSetPasswordListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			// DCP 2.0 path: R equal to "1" means the device accepted the password; any other R,
			// including none, starts the failure handling below.
			case 7: {
				String isPasswordCorrect = ((DCPMessage) msg.obj)
						.get("R");
				if ("1".equals(isPasswordCorrect)) {
					failTimes = 0;
					mDCPDevice.setPassword(password);
					// An empty password sets the device's new-device flag to true, and any other
					// password sets it to false.
					if ("".equals(mDCPDevice.getPassword())) {// set the first password, is empty
															// device.
						mDCPDevice.setNewDevice(true);
					}else{
						mDCPDevice.setNewDevice(false);
					}
					listener.onSetPasswordSuccess();
				} else {
					// The first failure sends the same class 7 command once more; a second failure
					// reports onSetPasswordFail. Both outcomes reset failTimes to 0 so the next
					// call starts fresh.
					if (failTimes == 0) {
						failTimes = 1;
						// The device password holds the new value only while the command is built,
						// and is set back to empty afterwards.
						mDCPDevice.setPassword(password);
						mDCPManager.setCommandToCurrentDevice(
								mDCPDevice,
								String.valueOf(7),
								"P=" + password);
						mDCPDevice.setPassword("");
					} else {
						failTimes = 0;
						listener.onSetPasswordFail();
					}

				}

			}
				break;
			// Older devices echo the stored password in P; success requires it to equal the Base64
			// form of the password that was sent, and a missing P counts as failure.
			case 2:
				String currentPassword = ((DCPMessage) msg.obj)
						.get("P");
				if (currentPassword != null) {
					String passwordBase64 = base64.encode(password);
					if (passwordBase64.equals(currentPassword)) {
						mDCPDevice.setPassword(password);
						if ("".equals(mDCPDevice.getPassword())) {// set the
																// first
																// password, is
																// empty
																// device.
							mDCPDevice.setNewDevice(true);
						}else{
							mDCPDevice.setNewDevice(false);
						}
						listener.onSetPasswordSuccess();
					} else {
						listener.onSetPasswordFail();
					}
				} else {
					listener.onSetPasswordFail();
				}

				break;
			case 0:
				listener.onSetPasswordTimeout();
				break;
			}
		}
	}

	/**
	 * 获取Device 的互联网状态 ，如：IP, 端口 异步处理
	 */
	private class NetworkHandler extends Handler {
		private OnNetworkListener listener;

		public void setListener(OnNetworkListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			// A missing 50 or 51 field falls back to 80 or 443, and a missing 23 gives an empty
			// IP.
			case 3:

				DCPMessage message = (DCPMessage) msg.obj;
				String httpPort;
				if (message.get("50") != null) {
					httpPort = message.get("50");
				} else {
					httpPort = "80";
				}

				String httpsPort;
				if (message.get("51") != null) {
					httpsPort = message.get("51");
				} else {
					httpsPort = "443";
				}

				String ip;
				if (message.get("23") != null) {
					ip = message.get("23");
				} else {
					ip = "";
				}

				String enableDHCP = message
						.get("0");
				String enablePPPoE = message
						.get("6");
				String enableWireless = message
						.get("9");
				mDCPDevice.setHttpPort(httpPort);
				mDCPDevice.setHttpsPort(httpsPort);
				mDCPDevice.setIp(ip);

				// Only three pairs of field 0 and field 6 are mapped: 1/0 gives mode 0, 0/1 gives
				// mode 1, and 0/0 gives mode 2. Any other pair leaves the device's network mode as
				// it was.
				if ("1".equals(enableDHCP)
						&& "0"
								.equals(enablePPPoE)) {
					mDCPDevice.setNetworkMode(0);
				} else if ("0"
						.equals(enableDHCP)
						&& "1".equals(enablePPPoE)) {
					mDCPDevice.setNetworkMode(1);
				} else if ("0"
						.equals(enableDHCP)
						&& "0"
								.equals(enablePPPoE)) {
					mDCPDevice
							.setNetworkMode(2);
				}

				if ("1".equals(enableWireless)) {
					mDCPDevice
							.setConnectionMode(1);
				} else {
					// 非 1 时一律视为有线连接
					mDCPDevice
							.setConnectionMode(0);
				}

				listener.onFinish();
				break;
			case 0:
				listener.onNetworkTimeout();
				break;
			}
		}
	}

	/**
	 * 检查Device 的密码 异步处理
	 */
	private class CheckPasswordHandler extends Handler {
		private OnCheckPasswordListener listener;

		public void setListener(OnCheckPasswordListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			// R equal to "1" means the password was accepted; the ports and, if present, the IP
			// are then saved on the device.
			case 3:
				DCPMessage dcpMessage = (DCPMessage) msg.obj;
				String isPasswordCorrect = dcpMessage
						.get("R");
				if ("1".equals(isPasswordCorrect)) {
					mDCPDevice
							.setHttpPort(TextUtils.isEmpty(dcpMessage
									.get("50")) ? "80"
									: dcpMessage
											.get("50"));
					mDCPDevice
							.setHttpsPort(TextUtils.isEmpty(dcpMessage
									.get("51")) ? "443"
									: dcpMessage
											.get("51"));
					if ((dcpMessage.get("23")) != null) {
						mDCPDevice.setIp(dcpMessage
								.get("23"));
					}
					if (mDCPDevice.isRegistered()) {
						listener.onPasswordCorrect();
					} else {
						// For an unregistered device a class 2 query follows, so its reply reaches
						// case 2 below to collect the token and device number.
						mDCPManager.setCommandToCurrentDevice(mDCPDevice,
								String.valueOf(2));
					}
				} else {
					listener.onPasswordWrong();
				}
				break;
			// Fields U, Y and P are read together; the password check compares P with the Base64
			// form of the password stored by checkPasswordAndGetMydlinkNO.
			case 2:
				DCPMessage dcpMessage2 = ((DCPMessage) msg.obj);
				String urlEncode2 = dcpMessage2.get("U");
				String deviceToken = dcpMessage2.get("Y");
				String currentPassword = dcpMessage2
						.get("P");
				if (currentPassword != null) {
					String passwordBase64 = base64.encode(mDCPDevice
							.getPassword());
					if (passwordBase64.equals(currentPassword)) {
						if (mDCPDevice.isRegistered()) {
							listener.onPasswordCorrect();
						} else {
							setDeviceBindingInfo(urlEncode2, deviceToken);
							if (TextUtils
									.isEmpty(mDCPDevice.getDeviceNumber())) {
								listener.onUnregistedDeviceNoMydlinkNO();
							} else {
								listener.onPasswordCorrect();
							}
						}
					} else {
						listener.onPasswordWrong();
					}
				} else {
					// No P field is treated as a device without a password, so binding info is
					// saved at once; the listener is told whether a device number was found.
					setDeviceBindingInfo(urlEncode2, deviceToken);
					if (TextUtils.isEmpty(mDCPDevice.getDeviceNumber())) {
						listener.onUnregistedDeviceNoMydlinkNO();
					} else {
						listener.onPasswordCorrect();
					}
				}

				break;
			case 0:
				listener.onCheckPasswordTimeout();
				break;
			}
		}
	}

	/**
	 * 强制 重新启动Device 异步处理
	 */
	private class ForceRestartHandler extends Handler {
		/**
		 * The value the device should report in field 0 before the restart counts as done;
		 * forceRestartDevice sets it on older devices.
		 */
		private int networkMode;
		private OnForceRestartListener listener;

		public void setNetworkMode(int networkMode) {
			this.networkMode = networkMode;
		}

		public void setListener(OnForceRestartListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			case 3:
				DCPMessage message = (DCPMessage) msg.obj;
				// A missing or non-numeric field gives -1, which never equals the expected 0 or 1,
				// so the set-mode command is sent again.
				int netMode = parseIntOrDefault(message
						.get("0"), -1);
				if (netMode == networkMode) {
					listener.onFinish();
				} else {
					mDCPManager.setCommandToCurrentDevice(mDCPDevice,
							String.valueOf(3),
							"0" + "=" + networkMode);
				}
				break;
			// Reply to the DCP 2.0 "S" command sent by forceRestartDevice.
			case 66:
				listener.onFinish();
				break;
			case 0:
				listener.onForceRestartTimeout();
				break;
			}
		}
	}

	/**
	 * 搜索 wireless 异步处理
	 */
	private class SearchWirelessHandler extends Handler {
		private OnSearchWirelessListener listener;

		public void setListener(OnSearchWirelessListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			case 4:
				DCPMessage message = (DCPMessage) msg.obj;
				String mode = "";
				String security = "";
				String encryption = "";
				// The SSID saved by searchWirelessNetwork is Base64-encoded so it can be looked
				// for inside the raw reply entries.
				String ssid = mDCPManager.getSsid();
				String ssidBase64 = base64.encode(ssid);
				String ssidList = message.get("L");
				// L holds entries split by "&", each with fields split by ","; a missing L gives
				// no entries.
				String[] ssidInfo = ssidList != null ? ssidList.split("&")
						: new String[0];
				for (String info : ssidInfo) {
					String[] infoArray = info.split(",");
					// The first entry whose text contains the encoded SSID is used; entries with
					// too few fields are skipped.
					if (info.contains(ssidBase64)) {
						if ("2.0"
								.equals(mDCPDevice.getDcpVersion())) {
							// DCP 2.0 entries keep mode, security and encryption at indexes 1 to
							// 3; older devices keep them at indexes 6, 5 and 4.
							if (infoArray.length < 4) {
								continue;
							}
							/*
							 * infoArray[1] mode
							 * infoArray[2] security
							 * infoArray[3] encryption
							 */
							mode = infoArray[1];
							security = infoArray[2];
							encryption = infoArray[3];
						} else {
							if (infoArray.length < 7) {
								continue;
							}
							/*
							 * infoArray[4] encryption
							 * infoArray[5] security
							 * infoArray[6] mode
							 */
							mode = infoArray[6];
							security = infoArray[5];
							encryption = infoArray[4];
						}
						break;
					}
				}
				// If no entry matches, the result holds only the SSID and empty mode, security and
				// encryption strings.
				WirelessInfo wirelessInfo = new WirelessInfo();
				wirelessInfo.setMode(mode);
				wirelessInfo.setSecurity(security);
				wirelessInfo.setEncryption(encryption);
				wirelessInfo.setSsid(ssid);
				listener.onWirelessFind(wirelessInfo);
				break;
			case 0:
				listener.onSearchWirelessTimeout();
				break;
			}
		}
	}

	/**
	 * 重启服务 异步处理
	 */
	private class RestartServerHandler extends Handler {
		private OnRestartServerListener listener;

		public void setListener(OnRestartServerListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			case 9:
				DCPMessage message = (DCPMessage) msg.obj;
				String isOk = message.get("R");
				// Any R value other than "1", including a missing one, is reported as a failure.
				if ("1".equals(isOk)) {
					listener.onRestartServerSuccess();
				} else {
					listener.onRestartServerFail();
				}
				break;
			case 0:
				listener.onRestartServerTimeout();
				break;
			}
		}
	}

	/**
	 * 绑定mydlink 异步处理
	 */
	private class BindDeviceHandler extends Handler {
		private OnBindDeviceListener listener;
		private String account;
		private String password;
		/**
		 * Kept after a BIND_ERROR on a registered device, so DCP_EVENT_BIND_RESET_REGISTER_FLAG
		 * can report it once the flag reset finishes.
		 */
		private UserOpenApiHelper.BindErrorInfo errorInfo;

		public void setListener(OnBindDeviceListener listener) {
			this.listener = listener;
		}

		public void setAccountInfo(String account, String password) {
			this.account = account;
			this.password = password;
		}

		@Override
		public void handleMessage(Message msg) {

			// BIND_ERROR comes from the OpenAPI thread with a BindErrorInfo or null; every other
			// message has what 0 and a DCP_EVENT.
			if (msg.what == BIND_ERROR) {
				// 绑定失败时，将设备的 register_flag 重置为 false
				if (mDCPDevice.isRegistered()) {
					setRegisterFlag(0);
					this.errorInfo = (UserOpenApiHelper.BindErrorInfo) msg.obj;
				} else {
					listener.onBindDeviceFail((UserOpenApiHelper.BindErrorInfo) msg.obj);
				}
			} else {
				DCP_EVENT event = (DCP_EVENT) msg.obj;
				switch (event) {
				// A registered device first has its flag reset; the caller hears the timeout only
				// after SetRegisterFlagHandler posts the reset event.
				case DCP_EVENT_BIND_TIMEOUT:
					if (mDCPDevice.isRegistered()) {
						setRegisterFlag(0);

					} else {
						listener.onBindDeviceTimeout();
					}
					break;
				case DCP_EVENT_BIND_FORCE_RESTART_FINISH:
					// DCP 2.0 devices wait 10 seconds before registration; older devices first
					// restart networking and then wait 30 seconds.
					if ("2.0"
							.equals(mDCPDevice.getDcpVersion())) {
						bindDeviceHandler
								.sendMessageDelayed(
										bindDeviceHandler.obtainMessage(
												0,
												DCP_EVENT.DCP_EVENT_BIND_BEGIN_REGISTER),
										10 * 1000);
					} else {
						restartServer(false, true,
								new OnRestartServerListener() {
									@Override
									public void onRestartServerTimeout() {
										bindDeviceHandler
												.sendMessage(bindDeviceHandler
														.obtainMessage(
																0,
																DCP_EVENT.DCP_EVENT_BIND_TIMEOUT));
									}

									@Override
									public void onRestartServerSuccess() {
										bindDeviceHandler
												.sendMessageDelayed(
														bindDeviceHandler
																.obtainMessage(
																		0,
																		DCP_EVENT.DCP_EVENT_BIND_BEGIN_REGISTER),
														30 * 1000);
									}

									@Override
									public void onRestartServerFail() {
										bindDeviceHandler
												.sendMessage(bindDeviceHandler
														.obtainMessage(
																0,
																DCP_EVENT.DCP_EVENT_BIND_TIMEOUT));
									}
								});
					}
					break;
				// Starts the class 2 registration command. SetRegisterFlagHandler may post this
				// event again to poll for a new token.
				case DCP_EVENT_BIND_BEGIN_REGISTER:
					setRegisterFlag(1);
					break;
				case DCP_EVENT_BIND_OPENAPI_BEGIN:
					bindDeviceToAccountByOpenapi(account, password);
					break;
				
				// 绑定失败后 register_flag 已重置，回报失败原因
				case DCP_EVENT_BIND_RESET_REGISTER_FLAG:
					// A null errorInfo, from a timeout or an exception during the OpenAPI call, is
					// reported as a timeout.
					if(errorInfo != null){
						listener.onBindDeviceFail(errorInfo);
					}else{
						listener.onBindDeviceTimeout();
					}
					break;
				      
				// After a successful bind, the device is restarted: networking only on DCP 2.0, a
				// full force restart otherwise. The listener gets onBindDeviceSuccess whatever the
				// restart returns.
				case DCP_EVENT_BIND_OPENAPI_SUCCESS:
				    if ("2.0"
                            .equals(mDCPDevice.getDcpVersion())) {
				        Loger.d("bind", "dcp 2.0 bind camera success, restart http network..." );
				        restartServer(false, true,
                                new OnRestartServerListener() {
                                    @Override
                                    public void onRestartServerTimeout() {
                                       listener.onBindDeviceSuccess();
                                    }

                                    @Override
                                    public void onRestartServerSuccess() {
                                        listener.onBindDeviceSuccess();
                                    }

                                    @Override
                                    public void onRestartServerFail() {
                                        listener.onBindDeviceSuccess();
                                    }
                                });
                    }
                    else {
                        Loger.d("bind", "dcp 1.0 bind camera success, restart http network..." );                     
                        forceRestartDevice(new OnForceRestartListener() {
                            @Override
                            public void onForceRestartTimeout() {
                                listener.onBindDeviceSuccess();
                            }

                            @Override
                            public void onFinish() {
                                listener.onBindDeviceSuccess();
                            }
                        });
                    }
					break;
				}
			}

		}
	}

	/**
	 * 设定注册状态
	 * 
	 */
	private class SetRegisterFlagHandler extends Handler {
		/**
		 * 1 when registering and 0 when undoing registration; it decides what a reply without G=1,
		 * or a timeout, leads to.
		 */
		private int registerFlag;

		public void setRegisterFlag(int registerFlag) {
			this.registerFlag = registerFlag;
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			case 2:
				DCPMessage message = (DCPMessage) msg.obj;
				String deviceTokenBase64 = message
						.get("Y");
				String currentPassword = message.get("P");
				String isRegisterFlag = message.get("G");

				// G equal to 1 marks the device registered; a missing or non-numeric G counts as
				// 0.
				if (1 == parseIntOrDefault(isRegisterFlag, 0)) {
					mDCPDevice.setRegistered(true);
				} else {
					// During a reset, the device is marked unregistered and the bind handler is
					// told to report the saved failure; the token logic is skipped.
					if (registerFlag == 0) {
						mDCPDevice.setRegistered(false);
						// 绑定失败时，将设备的 register_flag 重置为 false
						bindDeviceHandler.sendMessage(bindDeviceHandler.obtainMessage(
								0, 
								DCP_EVENT.DCP_EVENT_BIND_RESET_REGISTER_FLAG));
						return;
					} else {
						mDCPDevice.setRegistered(true);
					}

				}
				// The with-password and no-password branches differ only when Y is empty: with a
				// password it is used as the token and binding goes on, without one registration
				// is asked again at once.
				if (currentPassword != null) {// Have password
					if (!TextUtils.isEmpty(deviceTokenBase64)) {
						// An empty stored token is first set to the reply's token, so the first
						// reply always compares equal and counts as unchanged. For example, token
						// T on an empty device gives count 1 and another try 3 seconds later.
						if(TextUtils.isEmpty(mDCPDevice.getDeviceToken())){
							mDCPDevice.setDeviceToken(deviceTokenBase64);
						}
						String oldDeviceTokenBase64 = mDCPDevice.getDeviceToken();
						Loger.d("bind", "old device token:"+oldDeviceTokenBase64+", new device token:"+deviceTokenBase64);
						if(deviceTokenBase64.equalsIgnoreCase(oldDeviceTokenBase64)){
							// device token is the same as old device token, retry command class 2 to get the newest device token.
							mOldTokenRetryCount++;
							// After 6 replies with the same token, about 18 seconds of polling,
							// the unchanged token is accepted and the OpenAPI bind goes ahead.
							if(mOldTokenRetryCount >= 6){
								mOldTokenRetryCount = 0;
								mDCPDevice.setDeviceToken(deviceTokenBase64);
								bindDeviceHandler
									.sendMessage(bindDeviceHandler
											.obtainMessage(
													0,
													DCP_EVENT.DCP_EVENT_BIND_OPENAPI_BEGIN));
							}else{
								Loger.d("bind", "device token is the same, retry class 2 to get newest device token");
								bindDeviceHandler.sendMessageDelayed(bindDeviceHandler.obtainMessage(
										0, 
										DCP_EVENT.DCP_EVENT_BIND_BEGIN_REGISTER), 3*1000);
							}
						}else{
							mOldTokenRetryCount = 0;
							mDCPDevice.setDeviceToken(deviceTokenBase64);
							bindDeviceHandler
									.sendMessage(bindDeviceHandler
											.obtainMessage(
													0,
													DCP_EVENT.DCP_EVENT_BIND_OPENAPI_BEGIN));
						}
					} else {
						// Without a Y token, the device password stands in as the token for the
						// OpenAPI call.
						mDCPDevice.setDeviceToken(mDCPDevice.getPassword());
						bindDeviceHandler
								.sendMessage(bindDeviceHandler
										.obtainMessage(
												0,
												DCP_EVENT.DCP_EVENT_BIND_OPENAPI_BEGIN));
					}

				} else { // no password.
					// Same token polling as the branch above, for a device with no password.
					if (!TextUtils.isEmpty(deviceTokenBase64)) {
						if(TextUtils.isEmpty(mDCPDevice.getDeviceToken())){
							mDCPDevice.setDeviceToken(deviceTokenBase64);
						}
						String oldDeviceTokenBase64 = mDCPDevice.getDeviceToken();
						Loger.d("bind", "old device token:"+oldDeviceTokenBase64+", new device token:"+deviceTokenBase64);
						if(deviceTokenBase64.equalsIgnoreCase(oldDeviceTokenBase64)){ 
							// device token is the same as old device token, retry command class 2 to get the newest device token.
							mOldTokenRetryCount++;
							if(mOldTokenRetryCount >= 6){
								mOldTokenRetryCount = 0;
								mDCPDevice.setDeviceToken(deviceTokenBase64);
								bindDeviceHandler
									.sendMessage(bindDeviceHandler
											.obtainMessage(
													0,
													DCP_EVENT.DCP_EVENT_BIND_OPENAPI_BEGIN));
							}else{
								Loger.d("bind", "device token is the same, retry class 2 to get newest device token");
								bindDeviceHandler.sendMessageDelayed(bindDeviceHandler.obtainMessage(
										0, 
										DCP_EVENT.DCP_EVENT_BIND_BEGIN_REGISTER), 3*1000);
							}
						}else{ 
							mOldTokenRetryCount = 0;
							mDCPDevice.setDeviceToken(deviceTokenBase64);
							bindDeviceHandler
									.sendMessage(bindDeviceHandler
											.obtainMessage(
													0,
													DCP_EVENT.DCP_EVENT_BIND_OPENAPI_BEGIN));
						}
					} else {
						// With neither a password nor a token there is nothing to bind with, so
						// registration is asked again with no delay.
						bindDeviceHandler
								.sendMessage(bindDeviceHandler
										.obtainMessage(
												0,
												DCP_EVENT.DCP_EVENT_BIND_BEGIN_REGISTER));

					}
				}
				break;
			case 0:
				// 绑定失败时，将设备的 register_flag 重置为 false
				if(registerFlag == 0){
					bindDeviceHandler.sendMessage(bindDeviceHandler.obtainMessage(
							0, 
							DCP_EVENT.DCP_EVENT_BIND_RESET_REGISTER_FLAG));
					return;
				}
				bindDeviceHandler
						.sendMessage(bindDeviceHandler.obtainMessage(0,
								DCP_EVENT.DCP_EVENT_BIND_TIMEOUT));
				break;
			}
		}
	}

	/**
	 * DCP 设备扫描
	 * 
	 */
	public interface OnDCPScanListener {
		void onScanFinish();

		void onAddDCPDevices();
	}

	/**
	 * DCP 绑定
	 * 
	 */
	public interface OnBindDeviceListener {
		/**
		 * Exactly one of these methods ends a bind flow; success is reported after the final
		 * restart whatever that restart returns.
		 */
		void onBindDeviceTimeout();

		void onBindDeviceFail(UserOpenApiHelper.BindErrorInfo errorInfo);

		void onBindDeviceSuccess();
	}

	/**
	 * DCP 设定 注册标识
	 * 
	 */
	public interface OnSetRegisterFlagListener {
		void onSetRegisterFlagSuccess();

		void onSetRegisterFlagTimeout();

		void onSetRegisterFlagFail();
	}

	/**
	 * 强制重启
	 * 
	 */
	public interface OnForceRestartListener {
		/**
		 * Handlers call onFinish when the device reports the expected network mode, or when a DCP
		 * 2.0 reply arrives.
		 */
		void onForceRestartTimeout();

		void onFinish();

	}

	/**
	 * DCP 密码设定
	 * 
	 */
	public interface OnSetPasswordListener {
		void onSetPasswordSuccess();

		void onSetPasswordTimeout();

		void onSetPasswordFail();
	}

	/**
	 * DCP 重启
	 * 
	 */
	public interface OnRestartServerListener {
		void onRestartServerTimeout();

		void onRestartServerSuccess();

		void onRestartServerFail();
	}

	/**
	 * DCP 网络状况
	 * 
	 */
	public interface OnNetworkListener {
		void onFinish();

		void onNetworkTimeout();
	}

	/**
	 * DCP wireless
	 * 
	 */
	public interface OnSearchWirelessListener {
		void onWirelessFind(WirelessInfo wirelessInfo);

		void onSearchWirelessTimeout();
	}

	/**
	 * 互联网连接状况
	 */
	public interface OnCheckInternetConnectionListener {
		void onConnectionSuccess();

		void onConnectionTimeout();
	}

	/**
	 * DCP 密码
	 * 
	 */
	public interface OnCheckPasswordListener {
		/**
		 * onUnregistedDeviceNoMydlinkNO means the password passed, or none was set, but no numeric
		 * device number could be read from the reply's U field.
		 */
		void onPasswordCorrect();

		void onUnregistedDeviceNoMydlinkNO();

		void onPasswordWrong();

		void onCheckPasswordTimeout();
	}

}
