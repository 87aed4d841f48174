/*
 * Drives a camera's Wi-Fi setup over HTTP CGI requests: it lists nearby networks, sends the chosen
 * network and key, checks whether the camera reports the link, and turns the camera's access-point
 * mode off. Each public request method picks a path and query string from mDevice's camera type,
 * ALPHA on one side and NIPCA or APPRO on the other. It then hands them to a private
 * perform…Internal method, which calls performAction on a new Thread and reads the reply lines,
 * mostly through listToMap. Three of the four flows report back through a Handler made on the
 * calling thread, while the set-result check calls its listener straight from the worker thread.
 * The singleton also holds the last network list, the chosen network and a DCP device so separate
 * screens can share them.
 */
package com.drarano.mydlinkbase.controller;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description: wifi设备控制器.<br/>
 * 
 */
public class WirelessController extends BaseController {

	/**
	 * Created on the first getInstance call; the list, network and DCP device fields below live on
	 * this one object and are shared by every caller.
	 */
	private static WirelessController mInstance;

	/** wifi列表 **/
	private ArrayList<WirelessInfo> wifiList = new ArrayList<WirelessInfo>();
	/** wifi信息 **/
	private WirelessInfo wifiInfo;

	/** dcp 设备 **/
	private DCPDevice mDCPDevice;

	/** alpha 命令接口 - 获取wifi列表 **/
	private static final String ALPHA_CAMERA_WIRELESS_SURVERY_URI = "/sitesurvey.cgi";
	/** alpha 命令接口 - 设置wifi **/
	private static final String ALPHA_CAMERA_WIRELESS_URI = "/wireless.cgi";
	/** alpha 命令接口 - 检查wifi连接状态 **/
	private static final String ALPHA_CAMERA_IWIRELESS_URI = "/iwireless.cgi";

	/** nipca 命令接口 - 获取wifi列表 **/
	private static final String OTHER_CAMERA_WIRELESS_SURVERY_URI = "/config/wlansurvey.cgi";
	/** nipca 命令接口 - 设置wifi **/
	private static final String OTHER_CAMERA_WIRELESS_URI = "/config/wireless.cgi";
	/** nipca 命令接口 - 设置wifi status **/
	private static final String OTHER_CAMERA_IWIRELESS_URI = "/common/wlan_sta_status.cgi";
	/** nipca 命令接口 - AP模式配置 **/
	private static final String OTHER_CAMERA_WIRELESS_APCONFIG_URI = "/config/wireless_ap.cgi";

	/** nipca 命令接口 - wifi sta status **/
	private static final String OTHER_CAMERA_WIRELESS_STA_URI = "/common/wlan_sta_status.cgi";

	/** alpha 设置wifi参数，(WEP - 5 13) ascii格式 **/
	private static final String ALPHA_SET_WIRELESS_FORMAT_WEB = "?WirelessDisable=0"
			+ "&SSID=%s"
			+ "&WEPEncryption=%s"
			+ "&WEPKeyFormat=0"
			+ "&Key1=%s"
			+ "&TxKey=1"
			+ "&ConfigReboot=No";

	/** alpha 设置wifi参数(tkip - aes或者none) ascii格式 **/
	private static final String ALPHA_SET_WIRELESS_FORMAT_OTHER = "?WirelessDisable=0"
			+ "&SSID=%s"
			+ "&WEPEncryption=%s"
			+ "&WEPKeyFormat=0"
			+ "&PreSharedKey=%s"
			+ "&ConfigReboot=No";

	/** alpha 关闭AP模式参数 **/
	private static final String ALPHA_CLOSE_AP_MODE = "?WirelessDisable=0"
			+ "&APEnable=0&ConfigReboot=No";

	/** nipca 设置wifi(openshared) **/
	private static final String NIPCA_SET_WIRELESS_FORMAT_OPEN = "?enable=on"
			+ "&essid=%s"
			+ "&auth=open"
			+ "&encryption=none";

	/** nipca 设置wifi(sharedWEP) **/
	private static final String NIPCA_SET_WIRELESS_FORMAT_WEB = "?enable=on"
			+ "&essid=%s"
			+ "&auth=shared"
			+ "&encryption=WEP"
			+ "&format=ASCII"
			+ "&keylength=%s"
			+ "&activekey=1"
			+ "&key1=%s";

	/** nipca 设置wifi(wpa-psk) **/
	private static final String NIPCA_SET_WIRELESS_FORMAT_WPA = "?enable=on"
			+ "&essid=%s"
			+ "&auth=%s" // wpapsk wpa2psk
			+ "&encryption=%s" // TKIP AES
			+ "&passphrase=%s";

	/** nipca的模式 - Adhoc **/
	private static final String NIPCA_MODE_ONE = "Adhoc";
	/** nipca的模式 - Infrastructure **/
	private static final String NIPCA_MODE_TWO = "Infrastructure";

	/** nipca加密方式 - none **/
	private static final String NIPCA_ENCRYPTION_NONE = "none";
	/** nipca加密方式 - WEP **/
	private static final String NIPCA_ENCRYPTION_WEP = "WEP";
	/** nipca加密方式 - TKIP **/
	private static final String NIPCA_ENCRYPTION_TKIP = "TKIP";
	/** nipca加密方式 - AES(CCMP) **/
	private static final String NIPCA_ENCRYPTION_AES = "AES";

	/** 显示wifi列表 **/
	private static final int SHOW_WIFI_LIST = 22;
	/** 没有wifi列表 **/
	private static final int SHOW_NO_WIFI = 11;

	/** wifi设置参数有误 **/
	private static final int SET_WIRELESS_PARAMS_ERROR = 22;
	/** wifi设置结果成功 **/
	private static final int SET_WIRELESS_RESULT_SUCCESS = 55;
	/** wifi设置出现异常 **/
	private static final int SET_WIRELESS_FAIL = 44;
	/** 关闭AP模式 **/
	private static final int CLOSE_AP_MODE = 77;

	/**
	 * Private, so the only way to obtain an instance is getInstance.
	 */
	private WirelessController() {

	}

	/**
	 * 单例模式
	 * 
	 * @return
	 */
	public static WirelessController getInstance() {
		if (mInstance == null) {
			mInstance = new WirelessController();
		}
		return mInstance;
	}

	/**
	 * 保存当前的wifi列表.
	 * 
	 * @param wl
	 */
	public void setCurrentWifiList(ArrayList<WirelessInfo> wl) {
		// Stores the caller's list reference itself, so later changes to that list show here;
		// passing null replaces the initial empty list with null.
		this.wifiList = wl;
	}

	/**
	 * 获取当前的wifi列表.
	 * 
	 * @return
	 */
	public ArrayList<WirelessInfo> getCurrentWifiList() {
		// Returns the stored reference, not a copy.
		return this.wifiList;
	}

	/**
	 * 设置当前的wifi对象.
	 * 
	 * @param wi
	 */
	public void setCurrentWifi(WirelessInfo wi) {
		this.wifiInfo = wi;
	}

	/**
	 * 获取当前的wifi对象.
	 * 
	 * @return
	 */
	public WirelessInfo getCurrentWifi() {
		return this.wifiInfo;
	}

	/** Start for set wireless **/
	public interface OnSetWirelessListener {
		/**
		 * Called when the camera's reply echoes back the requested SSID.
		 */
		public void onSetWirelessFinish();

		/**
		 * Called when the request throws, except for the DCS-935L case handled in
		 * performSetWirelessInternal.
		 */
		public void onSetWirelessFail();

		/**
		 * Called when the input cannot be mapped to a request, or when the camera's reply does not
		 * contain the requested SSID.
		 */
		public void onErrorParams();
	}

	/**
	 * 设置设备联网的请求.
	 * 
	 * @param info
	 * @param listener
	 */
	public void setDeviceWireless(final WirelessInfo info,
			final OnSetWirelessListener listener) {
		// If the camera type is none of ALPHA, NIPCA or APPRO, neither branch runs, so no request
		// is sent and no listener method is called.
		String operationString = null;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {

			// A non-numeric encryption code throws NumberFormatException to the caller before any
			// listener method runs.
			int encryption = Integer.parseInt(info.getEncryption());

			String webEncryption = "";

			/** 加密的转换 **/
			switch (encryption) {
			case 0: // 不加密
				webEncryption = "0"; // none
				break;
			// WEP with an ASCII key: 5 characters map to "2" and 13 characters to "3"; any other
			// length leaves webEncryption empty, which leads to onErrorParams below.
			case 1:
				// wep 不是HEX的情况
				if (info.getPassword().length() == 5) {
					webEncryption = "2"; // 40wep
				} else if (info.getPassword().length() == 13) {
					webEncryption = "3"; // 104 wep
				}
				break;
			// Codes 3, 6, 7 and 8 all map to "4"; codes 2, 4, 5 and any other value reach default,
			// stay empty and are rejected.
			case 3:
			case 6:
			case 7:
			case 8:
				webEncryption = "4"; // aes
				break;
			default:
				break;
			}

			/** 判断实际参数 **/
			if (TextUtils.isEmpty(webEncryption)) {
				// error request
				listener.onErrorParams();
			} else {
				// WEP uses the Key1/TxKey query, and every other accepted code sends the password
				// as PreSharedKey. Only the SSID goes through URLEncoder, so "My Net" becomes
				// "My+Net", while the code and password are inserted as given.
				if (encryption == 1) {
					operationString = ALPHA_CAMERA_WIRELESS_URI
							+ String.format(ALPHA_SET_WIRELESS_FORMAT_WEB,
									URLEncoder.encode(info.getSsid()),
									webEncryption, info.getPassword());
				} else {
					operationString = ALPHA_CAMERA_WIRELESS_URI
							+ String.format(ALPHA_SET_WIRELESS_FORMAT_OTHER,
									URLEncoder.encode(info.getSsid()),
									webEncryption, info.getPassword());
				}

				performSetWirelessInternal(info, operationString, listener);
			}

		} else if (
		// nipca
		mDevice.get_camera_type() == CameraType.NIPCA
				|| mDevice.get_camera_type() == CameraType.APPRO) {
			// Matched exactly and case-sensitively against the constants, so a value such as "wep"
			// or "aes" builds no request and ends in onErrorParams.
			String encryption = info.getEncryption_nipca();

			String keylength = "";

			/** 判断实际参数 - nipca(dlink others except the alpha) **/
			if (encryption.equals(NIPCA_ENCRYPTION_NONE)) {
				operationString = OTHER_CAMERA_WIRELESS_URI
						+ String.format(NIPCA_SET_WIRELESS_FORMAT_OPEN,
								URLEncoder.encode(info.getSsid()));
			} else if (encryption.equals(NIPCA_ENCRYPTION_WEP)) {
				/** 针对wep的不同写法，这里会稍稍麻烦点 **/
				if (info.getPassword().length() == 5) {
					// 5 ASCII characters give "64" and 13 give "128"; any other length leaves
					// keylength empty, and the request is still built and sent with it empty.
					keylength = "64";

				} else if (info.getPassword().length() == 13) {
					keylength = "128";
				}

				operationString = OTHER_CAMERA_WIRELESS_URI
						+ String.format(NIPCA_SET_WIRELESS_FORMAT_WEB,
								URLEncoder.encode(info.getSsid()), keylength,
								info.getPassword());
			} else if (encryption.equals(NIPCA_ENCRYPTION_TKIP)
					|| encryption.equals(NIPCA_ENCRYPTION_AES)) {
				// auth is taken from the WirelessInfo unchanged, for example the value parsed from
				// the fifth survey line, and encryption is the matched constant.
				operationString = OTHER_CAMERA_WIRELESS_URI
						+ String.format(NIPCA_SET_WIRELESS_FORMAT_WPA,
								URLEncoder.encode(info.getSsid()),
								info.getAuth(), encryption,
								info.getPassword());
			}

			/** 判断实际参数 **/
			if (TextUtils.isEmpty(operationString)) {
				// error request
				listener.onErrorParams();
			} else {
				performSetWirelessInternal(info, operationString, listener);
			}

		}
	}

	/** 设置wifi **/
	private void performSetWirelessInternal(final WirelessInfo info,
			final String operationString, final OnSetWirelessListener listener) {
		// The no-argument Handler binds to the calling thread's Looper, so setDeviceWireless must
		// run on a thread that has one, and the listener methods then run on that thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case SET_WIRELESS_FAIL:
					listener.onSetWirelessFail();
					break;
				case SET_WIRELESS_PARAMS_ERROR:
					listener.onErrorParams();
					break;
				case SET_WIRELESS_RESULT_SUCCESS:
					listener.onSetWirelessFinish();
					break;
				default:
					break;
				}
			}
		};

		new Thread() {
			public void run() {
				try {
					// Runs on the worker thread; the reply lines are turned into a map by
					// listToMap and checked by key below.
					List<String> retList = performAction(operationString);

					if (retList != null && retList.size() > 0) {
						Map<String, String> map = listToMap(retList);

						String setSsid = info.getSsid();

						// Success means the camera echoes the requested SSID, compared exactly
						// with the unencoded value: key "essid" for NIPCA/APPRO, "SSID" for ALPHA.
						// An empty reply or a mismatch falls through to SET_WIRELESS_PARAMS_ERROR.
						if (mDevice.get_camera_type() == CameraType.NIPCA
								|| mDevice.get_camera_type() == CameraType.APPRO) {
							if (setSsid.equals(map.get("essid"))) {
								// set wireless successfully
								handler.sendEmptyMessage(SET_WIRELESS_RESULT_SUCCESS);
								return;
							}
						} else if (mDevice.get_camera_type() == CameraType.ALPHA) {
							if (setSsid.equals(map.get("SSID"))) {
								handler.sendEmptyMessage(SET_WIRELESS_RESULT_SUCCESS);
								return;
							}
						}
					}

					// the camera returned error params
					handler.sendEmptyMessage(SET_WIRELESS_PARAMS_ERROR);
				} catch (Exception e) {

					// 特殊处理dcs-935l
					if (mDevice.getDeviceModel().equals("DCS-935L")) {
						// set wireless successfully
						handler.sendEmptyMessage(SET_WIRELESS_RESULT_SUCCESS);
					} else {
						// Any other exception is reported as failure; only a device whose model
						// equals "DCS-935L" exactly gets success on an exception, in the branch
						// above.
						handler.sendEmptyMessage(SET_WIRELESS_FAIL);
						e.printStackTrace();
					}

				}
			}
		}.start();
	}

	/** End for set wireless **/

	/** Start for get wireless list **/
	public interface OnGetWirelessListListener {
		/**
		 * wifiList may be null when nothing was received or the request failed, and may be empty
		 * when the reply was shorter than one entry.
		 */
		public void onGetWirelessList(ArrayList<WirelessInfo> wifiList);
	}

	/**
	 * 获取wifi 列表.
	 * 
	 * @param listener
	 */
	public void getWirelessList(final OnGetWirelessListListener listener) {
		// ALPHA gets its own survey path; every other camera type, not just NIPCA and APPRO, gets
		// the nipca survey path.
		String operationString;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = ALPHA_CAMERA_WIRELESS_SURVERY_URI;
		} else
		// others
		{
			operationString = OTHER_CAMERA_WIRELESS_SURVERY_URI;
		}

		performGetWirelessListInternal(operationString, listener);
	}

	@SuppressWarnings("unchecked")
	private void performGetWirelessListInternal(final String operationString,
			final OnGetWirelessListListener listener) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Stays null for SHOW_NO_WIFI and any unknown code, so the listener is called once
				// per request either way and must accept null.
				ArrayList<WirelessInfo> wl = null;

				switch (msg.what) {
				case SHOW_WIFI_LIST:
					wl = (ArrayList<WirelessInfo>) msg.obj;
					break;
				case SHOW_NO_WIFI:
					break;
				default:
					break;
				}

				listener.onGetWirelessList(wl);
			}
		};

		new Thread() {
			public void run() {
				try {
					List<String> retList = performAction(operationString);

					// A reply of 1 to 5 lines parses to an empty list, which is sent as
					// SHOW_WIFI_LIST rather than null. A bad signal number throws during parsing,
					// is caught below, and ends as null.
					if (retList != null && retList.size() > 0) {
						ArrayList<WirelessInfo> obj = parseWirelessList(retList);
						handler.obtainMessage(SHOW_WIFI_LIST, obj)
								.sendToTarget();
					} else {
						handler.obtainMessage(SHOW_NO_WIFI, null)
								.sendToTarget();
					}

				} catch (Exception e) {
					handler.obtainMessage(SHOW_NO_WIFI, null).sendToTarget();
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 解析wifi列表.
	 * 
	 * @param retList
	 * @return
	 */
	private ArrayList<WirelessInfo> parseWirelessList(List<String> retList) {
		// For camera types other than ALPHA, NIPCA and APPRO, this list is returned empty.
		ArrayList<WirelessInfo> wi = new ArrayList<WirelessInfo>();
		int totalNumber = 0;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			// Each network takes exactly 6 consecutive lines, and integer division drops a
			// trailing partial block: 14 lines give 2 networks and the last 2 lines are ignored.
			totalNumber = retList.size() / 6;

			for (int i = 0; i < totalNumber; i++) {

				WirelessInfo wireless = new WirelessInfo();
				for (int j = 0; j < 6; j++) {

					// key = value
					String[] keyAndValue = retList.get(i * 6 + j).split("=");
					// The value is the text between the first and second '='. A line with no '=',
					// or ending in '=', gives "" because split drops trailing empty pieces, and a
					// value that itself contains '=' keeps only its first piece.
					String value = "";
					if (keyAndValue.length >= 2) {
						value = keyAndValue[1];
					}

					// ALPHA layout: position 0 is the SSID, 3 the numeric encryption code later
					// parsed by setDeviceWireless, 4 the mode and 5 the signal; positions 1 and 2
					// are skipped.
					switch (j) {
					case 0:
						wireless.setSsid(value);
						break;
					case 3:
						wireless.setEncryption(value);
						break;
					case 4:
						wireless.setMode(value);
						break;
					case 5:
						// An empty or non-numeric signal throws NumberFormatException, which
						// aborts the whole parse and not just this entry.
						wireless.setSignal(Integer.parseInt(value));
						break;
					default:
						break;
					}
				}
				wi.add(wireless);
			}
		} else if (mDevice.get_camera_type() == CameraType.NIPCA
				|| mDevice.get_camera_type() == CameraType.APPRO) {
			totalNumber = retList.size() / 6;

			for (int i = 0; i < totalNumber; i++) {

				WirelessInfo wireless = new WirelessInfo();
				for (int j = 0; j < 6; j++) {

					// key = value
					String[] keyAndValue = retList.get(i * 6 + j).split("=");
					String value = "";
					if (keyAndValue.length >= 2) {
						value = keyAndValue[1];
					}

					// NIPCA/APPRO layout differs: 0 is the SSID, 1 the signal, 2 the mode, 4 the
					// auth and 5 the encryption name; position 3 is skipped.
					switch (j) {
					case 0:
						wireless.setSsid(value);
						break;
					case 1:
						wireless.setSignal(Integer.parseInt(value));
						break;
					case 2:
						// 这里是根据本地来的，本地对于模式的判断标准是下面两种模式.
						if (value.equals(NIPCA_MODE_ONE)) {
							// "Adhoc" becomes "0"; any other text, not only "Infrastructure",
							// becomes "1".
							wireless.setMode("0");
						} else // NIPCA_MODE_TWO
						{
							wireless.setMode("1");
						}
						break;
					case 4:
						wireless.setAuth(value);
						break;
					case 5:

						wireless.setEncryption_nipca(value);
						break;
					default:
						break;
					}
				}
				wi.add(wireless);
			}
		}

		return wi;
	}

	/** End for get wireless list **/

	/** Start for set wireless result **/
	public interface OnSetWirelessResultListener {
		/**
		 * Runs on the worker thread, not the caller's thread, so a listener that touches views
		 * must switch threads itself.
		 */
		public void onSetWirelessResult(boolean result);
	}

	/**
	 * 获取设置的结果.
	 * 
	 * @param ssid
	 * @param listener
	 */
	public void getSetWirelessResult(final String ssid,
			final OnSetWirelessResultListener listener) {
		// For other camera types this stays null and is passed on unchanged.
		String operationString = null;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = ALPHA_CAMERA_IWIRELESS_URI;
		} else if (mDevice.get_camera_type() == CameraType.NIPCA
				|| mDevice.get_camera_type() == CameraType.APPRO) {
			operationString = OTHER_CAMERA_IWIRELESS_URI;
		}

		performSetWirelessResultInternal(ssid, operationString, listener);
	}

	/** 设置wifi的结果. **/
	private void performSetWirelessResultInternal(final String ssid,
			final String operationString,
			final OnSetWirelessResultListener listener) {
		// No Handler is used here, so every listener call below runs on this new thread.
		new Thread() {
			public void run() {
				try {
					List<String> retList = performAction(operationString);

					if (retList != null && retList.size() > 0) {
						// parse
						listener.onSetWirelessResult(parseSetWirelessResult(
								ssid, retList));
					} else {
						// false
						listener.onSetWirelessResult(false);
					}
				} catch (Exception e) {
					listener.onSetWirelessResult(false);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 解析设置wifi的结果.
	 * 
	 * @param retList
	 * @return
	 */
	private boolean parseSetWirelessResult(String ssid, List<String> retList) {
		boolean result = false;

		Map<String, String> map = listToMap(retList);

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			// ALPHA needs WirelessLink "Yes" and a reported SSID that starts with the requested
			// one, so a request for "Home" accepts "Home5G"; the isEmpty check keeps startsWith
			// off a missing SSID.
			if ("Yes".equals(map.get("WirelessLink"))
					&& !TextUtils.isEmpty(map.get("SSID"))
					&& map.get("SSID").startsWith(ssid)) {
				result = true;
			}
		} else if (mDevice.get_camera_type() == CameraType.NIPCA
				|| mDevice.get_camera_type() == CameraType.APPRO) {
			// NIPCA/APPRO only checks that enable is "on"; the requested SSID is not compared.
			if ("on".equals(map.get("enable"))) {
				result = true;
			}
		}

		return result;
	}

	/** End for set wireless result **/

	/** Start for close AP mode **/

	public interface OnCloseAPModeListener {
		/**
		 * Runs on the thread that called closeAPMode, through the Handler in
		 * performCloseAPModeInternal.
		 */
		public void onCloseAPModeResult(boolean result);
	}

	/**
	 * 通知摄像机关闭AP模式，改连接wifi.
	 * 
	 * @param listener
	 */
	public void closeAPMode(final OnCloseAPModeListener listener) {
		String operationString = null;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			// ALPHA reuses wireless.cgi with the APEnable=0 query, and NIPCA/APPRO use the AP
			// config path with enable=off; other camera types leave this null.
			operationString = ALPHA_CAMERA_WIRELESS_URI + ALPHA_CLOSE_AP_MODE;
		} else if (mDevice.get_camera_type() == CameraType.NIPCA
				|| mDevice.get_camera_type() == CameraType.APPRO) {
			operationString = OTHER_CAMERA_WIRELESS_APCONFIG_URI
					+ "?enable=off";
		}

		performCloseAPModeInternal(operationString, listener);
	}

	/** 关闭AP模式. **/
	private void performCloseAPModeInternal(final String operationString,
			final OnCloseAPModeListener listener) {
		// msg.obj is always a Boolean here, either the parse result or an autoboxed false, so the
		// cast below holds.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				listener.onCloseAPModeResult((Boolean) msg.obj);

			}
		};

		new Thread() {
			public void run() {
				try {
					List<String> retList = performAction(operationString);

					if (retList != null && retList.size() > 0) {
						// parse
						handler.obtainMessage(CLOSE_AP_MODE,
								parseCloseAPModeResult(retList)).sendToTarget();
					} else {
						// false
						handler.obtainMessage(CLOSE_AP_MODE, false)
								.sendToTarget();
					}
				} catch (Exception e) {
					handler.obtainMessage(CLOSE_AP_MODE, false).sendToTarget();
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 解析关闭AP模式的结果.
	 * 
	 * @param retList
	 * @return
	 */
	protected boolean parseCloseAPModeResult(List<String> retList) {
		boolean result = false;

		Map<String, String> map = listToMap(retList);

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			// Success means the camera reports AP mode off: APEnable "0" on ALPHA, enable "off" on
			// NIPCA/APPRO. A missing key gives false.
			if ("0".equals(map.get("APEnable"))) {
				result = true;
			}
		} else if (mDevice.get_camera_type() == CameraType.NIPCA
				|| mDevice.get_camera_type() == CameraType.APPRO) {
			if ("off".equals(map.get("enable"))) {
				result = true;
			}
		}

		return result;
	}

	/** End for close AP mode **/

	/**
	 * 获取当前连接且在联网中的dcp设备.
	 * 
	 * @return
	 */
	public DCPDevice getCurrentDCPDevice() {
		// Null until setCurrentDCPDevice has been called.
		return mDCPDevice;
	}

	/**
	 * 保存当前连接且在联网中的dcp设备对象.
	 * 
	 * @param dp
	 */
	public void setCurrentDCPDevice(DCPDevice dp) {
		mDCPDevice = dp;
	}

}
