/*
 * Reads and writes a camera's sound detection, motion detection, wireless extender, SD card
 * recording, email and name settings over HTTP CGI requests, through the one shared instance that
 * getInstance returns. Each request gets its URL from chooseConnectionMode, based on the
 * connection type and the device's HTTPS capability. Most replies are parsed as key=value lines
 * into a map; SD card replies and non-ALPHA email replies are parsed as XML. The values are filled
 * into the current device's old and new CameraSettingInfo: old keeps what the camera reported, new
 * collects edits, and sendAllChangeCgi sends only the groups whose two objects differ. sendGetCgi
 * must run before sendAllChangeCgi, because it creates getDataList and the two setting objects
 * that the send pass reads. The lower half converts motion masks between camera strings and
 * per-block flags on 32- or 40-column grids, and schedule days between an int and seven bits.
 */
package com.drarano.mydlinkbase.util;

import android.text.TextUtils;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlink.util.MySSLSocketFactory;
import com.drarano.mydlinkbase.comm.ConnectionManager;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraSettingEmail;
import com.drarano.mydlinkbase.entity.CameraSettingInfo;
import com.drarano.mydlinkbase.entity.CameraSettingsSDRecord;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Every caller shares the instance from getInstance, so the maps, lists and isGetData below hold
 * the last result of whichever request ran most recently. They are written both from the caller's
 * thread and from the worker threads this class starts.
 */
public class SDAndMDUtil {
	private String emailService;
	private GetCGIListener cgiListener;

	private SendDataListener mSendDataListener;
	public GetDataListener mGetDataListener;
	private static SDAndMDUtil sdAndMDUtil;
	private int cgiCount;
	/**
	 * Outcome states of the latest read pass. sendGetCgi recreates it, and sendAllChangeCgi sends
	 * a group only when that group's success state is in it.
	 */
	private Vector<DataState> getDataList;// get camera info
	/**
	 * Recreated by each sendAllChangeCgi call. sendRename appends its outcome here, so calling
	 * sendRename before any sendAllChangeCgi finds this list null.
	 */
	private Vector<AppEnum> setDataList;// set camera info

	/**
	 * Last parsed sound detection reply. getSoundDetection and sendSDChange overwrite it, then
	 * setDeviceSDInfo copies it into both setting objects.
	 */
	private HashMap<String, String> mSDMap;
	/**
	 * Last parsed motion detection reply. setDeviceMDInfo reads this field rather than a
	 * parameter, so it must be assigned before that call.
	 */
	private HashMap<String, String> mMDMap;
	/**
	 * Last parsed email reply from an ALPHA camera. fillDataEmail builds its objects from this map
	 * and returns null while it is unset.
	 */
	private HashMap<String, String> mEmailMap;
	/**
	 * Last wireless extender reply, assigned only by getExtenderMode. It is copied into the
	 * setting objects only when it is non-empty.
	 */
	private HashMap<String, String> mExtendMap;
	/**
	 * Body stream of the last email XML reply from a non-ALPHA camera. XmlParser.parseEmail
	 * consumes it right after it is stored.
	 */
	private InputStream mEmailInfoInputStream;

	/**
	 * These values are passed to chooseConnectionMode as its command argument, but that method
	 * never reads the argument, so the URL is the same whichever constant is used.
	 */
	public static final int CAMERA_CONTROL_RENAME = 1;
	public static final int CAMERA_CONTROL_NIGHT_MODE = 2;
	public static final int CAMERA_CONTROL_MOTION_DETECTION = 3;
	public static final int CAMERA_CONTROL_SOUND_DETECTION = 4;
	public static final int CAMERA_CONTROL_EXTENDED_MODE = 5;

	private int setCount;

	/**
	 * Success flag of the most recent read. Each read step overwrites it, and sendGetCgi reports
	 * its final value to mGetDataListener.
	 */
	public boolean isGetData;

	// sound detection
	public static final String SD_GET_CGI = "/sdbdetection.cgi";
	public static final String SD_SET_CGI = "sdbdetection.cgi?";
	/**
	 * Keys shared by the sound detection reply, fillSDData and the query that setSDSendInfo
	 * builds, so a rename here changes both reading and sending.
	 */
	public static final String SD_DB = "SoundDetectionDB";
	public static final String SD_ENABLE = "SoundDetectionEnable";
	public static final String SD_SCHEDULE_MODE = "SoundDetectionScheduleMode";
	public static final String SD_SCHEDULE_DAY = "SoundDetectionScheduleDay";
	public static final String SD_SCHEDULE_TIME_START = "SoundDetectionScheduleTimeStart";
	public static final String SD_SCHEDULE_TIME_STOP = "SoundDetectionScheduleTimeStop";

	// motion detection
	public static final String MD_GET_CGI = "/motion.cgi";
	public static final String MD_SET_CGI = "motion.cgi?";
	/**
	 * ALPHA cameras use these Motion* keys. APPRO and NIPCA cameras use the lowercase keys that
	 * follow, and fillMDData and setSendMDInfo switch on the camera type to choose between them.
	 */
	public static final String MD_ENABLE = "MotionDetectionEnable";
	public static final String MD_BLOCKSET = "MotionDetectionBlockSet";
	public static final String MD_SENSITIVITY = "MotionDetectionSensitivity";
	/**
	 * The mask key is shared by APPRO and NIPCA replies. Its value is a hex string that
	 * parseActiveAreaData turns into block flags.
	 */
	public static final String MD_MASK = "mbmask";
	public static final String MD_ENABLE_OTHER = "enable";
	public static final String MD_SENSITIVITY_OTHER = "sensitivity";
	public static final String MD_PIR_OTHER = "pir";
	public static final String MD_PERCENTAGE_OTHER = "percentage";

	/**
	 * Schedule keys read and sent only for ALPHA cameras.
	 */
	public static final String MD_SCHEDULE_MODE = "MotionDetectionScheduleMode";
	public static final String MD_SCHEDULE_DAY = "MotionDetectionScheduleDay";
	public static final String MD_SCHEDULE_TIME_START = "MotionDetectionScheduleTimeStart";
	public static final String MD_SCHEDULE_TIME_STOP = "MotionDetectionScheduleTimeStop";

	// sdcard
	public static final String SDCARD_CGI = "/cgi/admin/recorder.cgi";

	public static SDAndMDUtil getInstance() {
		if (sdAndMDUtil == null) {
			sdAndMDUtil = new SDAndMDUtil();
		}
		return sdAndMDUtil;
	}

	public String getEmailService() {
		return emailService;
	}

	public void setEmailService(String emailService) {
		this.emailService = emailService;
	}

	public GetCGIListener getCgiListener() {
		return cgiListener;
	}

	public void setCgiListener(GetCGIListener cgiListener) {
		this.cgiListener = cgiListener;
	}

	public SendDataListener getmSendDataListener() {
		return mSendDataListener;
	}

	public void setmSendDataListener(SendDataListener mSendDataListener) {
		this.mSendDataListener = mSendDataListener;
	}

	public GetDataListener getmGetDataListener() {
		return mGetDataListener;
	}

	public void setmGetDataListener(GetDataListener mGetDataListener) {
		// Writes the field on the shared instance rather than on this, which is the same object
		// whenever the caller obtained it through getInstance.
		getInstance().mGetDataListener = mGetDataListener;
	}

	public Vector<AppEnum> getSetDataList() {
		return setDataList;
	}

	public Vector<DataState> getGetDataList() {
		return getDataList;
	}

	public void setGetDataList(Vector<DataState> getDataList) {
		this.getDataList = getDataList;
	}

	public HashMap<String, String> getExtendMap() {
		return mExtendMap;
	}

	public void setExtendMap(HashMap<String, String> mExtendMap) {
		this.mExtendMap = mExtendMap;
	}

	public InputStream getmEmailInputStream() {
		return mEmailInfoInputStream;
	}

	public void setmEmailInputStream(InputStream mEmailIS) {
		mEmailInfoInputStream = mEmailIS;
	}

	/**
	 * Per-group outcome of a read. Values are kept in getDataList, and GetCGIListener takes one as
	 * its message.
	 */
	public static enum DataState {
		SDSUCCESS, SDFAIL, MDSUCCESS, MDFAIL, EMSUCCESS, EMFAIL, EXTENDSUCCESS, EXTENDFAIL, SDCARDSUCCESS, SDCARDFAIL;
	}

	/**
	 * Runs the whole blocking read pass on a new thread, so mGetDataListener is called on that
	 * worker thread and not on the caller's.
	 */
	public void initInfo(final ConnectionManager conn) {
		new Thread() {
			public void run() {
				sendGetCgi(conn);
			};
		}.start();

	}

	/**
	 * Blocking read pass. It resets the outcome list and both setting objects, reads motion
	 * detection, and, for devices that record to an SD card, also reads the card status and the
	 * recording settings. Sound detection, extender and email are not read here.
	 */
	public void sendGetCgi(final ConnectionManager conn) {
		getDataList = new Vector<SDAndMDUtil.DataState>();
		cgiCount = 0;
		// Fresh objects are installed before any fill, so values from an earlier pass or another
		// device cannot make old and new look different later.
		DeviceProvider.getInstance().getCurrentDevice().setmOldInfo(new CameraSettingInfo());
		DeviceProvider.getInstance().getCurrentDevice().setmNewInfo(new CameraSettingInfo());
		final AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		getMotionDetection(conn);

		// sendAllChangeCgi applies the same is_sd_recording test before sending card changes. The
		// status read runs first, so hasSDcard is updated before the recording settings are
		// fetched.
		if (device.is_sd_recording()) {
			cgiCount++;
			getSDcradSTatus(conn);
			getSDcardRecordInfo(conn);

		}

		// isGetData now holds the result of the last request that set it: getSDcardRecordInfo when
		// that ran with a URL, otherwise getMotionDetection.
		if (mGetDataListener != null) {
			mGetDataListener.onGetInfo(isGetData);
		}
	}

	/**
	 * Sets hasSDcard from the status key of /config/sdcard.cgi. It becomes false when no URL can
	 * be built or any exception occurs, and true for any status other than invalid. When the
	 * status is invalid, the flag keeps its previous value.
	 */
	private void getSDcradSTatus(final ConnectionManager conn) {
		String operationString = "/config/sdcard.cgi";
		int command = CAMERA_CONTROL_EXTENDED_MODE;
		String commandStr = chooseConnectionMode(operationString, command, conn);
		if (commandStr == null) {
			DeviceProvider.getInstance().getCurrentDevice().mCapStatus.hasSDcard = false;
		} else {
			try {
				Map<String, String> ret = performAction(commandStr);
				String status = ((HashMap<String, String>) ret).get("status");
				// A reply without a status key makes status null, and the resulting
				// NullPointerException reaches the catch, which sets hasSDcard to false.
				if (!status.equals("invalid")) {
					DeviceProvider.getInstance().getCurrentDevice().mCapStatus.hasSDcard = true;
				}
			} catch (Exception e) {
				DeviceProvider.getInstance().getCurrentDevice().mCapStatus.hasSDcard = false;

				e.printStackTrace();
			}
		}

	}

	/**
	 * Compares old and new settings group by group on a worker thread and sends each changed
	 * group. The sound, extender, motion, SD card and email sends start threads of their own,
	 * while rename runs inline on this worker.
	 */
	public void sendAllChangeCgi(final ConnectionManager conn, final SendDataListener onSendListener) {
		setDataList = new Vector<AppEnum>();
		new Thread() {
			// Anonymous-class field initializers run when the thread object is constructed, which
			// happens on the caller's thread at this call. The device and both setting objects are
			// therefore those current when sendAllChangeCgi is invoked.
			AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
			CameraSettingInfo getInfo = device.getmOldInfo();
			CameraSettingInfo sendInfo = device.getmNewInfo();

			public void run() {

				// 声音检测
				if (device.features.soundDetection) {
					// getGetDataList() must be non-null here, which sendGetCgi or setGetDataList
					// ensures. Otherwise the first contains call throws inside the worker.
					if (getGetDataList().contains(DataState.SDSUCCESS)) {
						if (!getInfo.SDEquals(sendInfo)) {
							setCount++;
							String sendSDInfo = setSDSendInfo(sendInfo);
							sendSDChange(sendSDInfo, conn, onSendListener);
						}
					}
				}

				// 扩展模式
				if (device.features.extendMode) {
					// Extender changes need both the device feature flag and an EXTENDSUCCESS
					// entry. getExtenderMode only records EXTENDFAIL, so the entry must come from
					// elsewhere.
					if (getGetDataList().contains(DataState.EXTENDSUCCESS)) {
						// camera info is not equal to the ui info, so it should be sent to the camera
						if (!getInfo.Extendquals(sendInfo)) {
							setCount++;
							List<NameValuePair> sendExtendPairs = setExtendSendInfo(sendInfo);
							sendExtendChange(sendExtendPairs, conn, onSendListener);
						}
					}
				}
				// 移动侦测
				if (getGetDataList().contains(DataState.MDSUCCESS)) {
					if (!getInfo.MDEquals(sendInfo)) {
						setCount++;
						String sendMDStr = setSendMDInfo(sendInfo);
						sendMDChange(sendMDStr, conn, onSendListener);
					}
				}

				// sdcard
				if (device.is_sd_recording()) {
					if (getGetDataList().contains(DataState.SDCARDSUCCESS)) {
						// Both objects come from the device's old and new CameraSettingInfo. The
						// query sent is the edited record's toGetCgiString.
						if (!getInfo.getSDRecordInfo().equals(sendInfo.getSDRecordInfo())) {
							setCount++;

							String sendStr = sendInfo.getSDRecordInfo().toGetCgiString();
							sendSDCardChange(sendStr, conn, onSendListener);
						}
					}
				}
				// camera's Email notification feature
				if (device.is_support_email()) {
					if( getGetDataList().contains(DataState.EMSUCCESS)){
						// Email objects are compared with CameraSettingEmail's equals. getmEmail()
						// on the old info must be non-null here, or the worker throws.
						if (!getInfo.getmEmail().equals(sendInfo.getmEmail())) {
							setCount++;
							String sendStr = setEmailSendInfo(sendInfo);
							sendEmailChange(sendStr, conn, onSendListener);
						}
					}
				}
				// rename
				if (!getInfo.renameEquals(sendInfo)) {

					// Rename is checked whenever names differ, without any feature or read-success
					// test. Because sendRename runs on this thread, the pass blocks until that
					// request ends.
					setCount++;
					sendRename(sendInfo.getmRename(), conn, onSendListener);
				}
				// Sent once the group sends have been started, not once they have finished.
				// Results from the threaded sends can arrive after SENDALLCHANGE.
				onSendListener.onChangeInfo(AppEnum.SENDALLCHANGE);

				// Only clears this thread's interrupt flag and discards the result. The thread
				// ends when run returns.
				Thread.interrupted();
			}
		}.start();
	}

	/**
	 * POSTs the wireless form pairs to /wireless.cgi on a new thread. When the reply has entries,
	 * they are copied into both setting objects, so old and new match again.
	 */
	public void sendExtendChange(final List<NameValuePair> cgi, final ConnectionManager conn,
			final SendDataListener onSendListener) {

		new Thread() {

			public void run() {
				// The path carries no query string because the settings travel in the POST body
				// built from cgi.
				final String operationString = "/wireless.cgi";
				final int command = CAMERA_CONTROL_SOUND_DETECTION;
				final String commandStr = chooseConnectionMode(operationString, command, conn);
				if (commandStr == null) {
					onSendListener.onChangeInfo(AppEnum.EXTENDFAIL);
				} else {

					try {
						@SuppressWarnings("unchecked")
						HashMap<String, String> ret = (HashMap<String, String>) performPostHttpAction(commandStr, cgi);
						// A null or empty reply produces no callback at all, neither EXTENDSUCCESS
						// nor EXTENDFAIL.
						if (ret == null || ret.size() <= 0) {

						} else {
							setDeviceExtendedInfo(ret);
							onSendListener.onChangeInfo(AppEnum.EXTENDSUCCESS);
						}
					} catch (Exception e) {
						onSendListener.onChangeInfo(AppEnum.EXTENDFAIL);
						e.printStackTrace();
					}
				}
			}

		}.start();

	}

	/**
	 * Reads /sdbdetection.cgi and fills both setting objects. It returns null with SDFAIL when the
	 * device lacks the feature or the connection type is unrecognised. After an exception it
	 * records SDFAIL and returns the previous mSDMap, because the assignment never happened.
	 * Success adds no state to getDataList.
	 */
	public HashMap<String, String> getSoundDetection(final ConnectionManager conn) {
		String operationString = null;
		AdvancedDevice device=DeviceProvider.getInstance().getCurrentDevice();
		// A null path makes chooseConnectionMode return null, so devices without sound detection
		// take the failure branch.
		if (device.features.soundDetection) {
			operationString = "/sdbdetection.cgi";
		}
		final int command = CAMERA_CONTROL_SOUND_DETECTION;
		final String commandStr = chooseConnectionMode(operationString, command, conn);
		if (commandStr == null) {
			isGetData = false;
			getDataList.add(DataState.SDFAIL);
			return null;
		} else {
			try {
				mSDMap = performAction(commandStr);

				// setDeviceSDInfo reads the mSDMap field, so the assignment on the line before
				// must come first.
				setDeviceSDInfo();

				
				Loger.i("getSoundDetection", "getSoundDetection");
				
				isGetData = true;

				return mSDMap;

			} catch (Exception e) {
				getDataList.add(DataState.SDFAIL);
				e.printStackTrace();
				isGetData = false;
			}
		}
		return mSDMap;
	}

	/**
	 * Reads /wireless.cgi for devices with the extend feature. Only failures are recorded in
	 * getDataList, and isGetData is never changed here.
	 */
	public void getExtenderMode(final ConnectionManager conn) {
		String operationString = null;
		AdvancedDevice device=DeviceProvider.getInstance().getCurrentDevice();
		if (device.features.extendMode) {
			operationString = "/wireless.cgi";
		}
		final int command = CAMERA_CONTROL_EXTENDED_MODE;
		final String commandStr = chooseConnectionMode(operationString, command, conn);
		if (commandStr == null) {
			getDataList.add(DataState.EXTENDFAIL);
		} else {
			try {

				mExtendMap = performAction(commandStr);
				// Only a non-empty reply is copied. An empty one leaves both setting objects
				// unchanged and records no failure.
				if (mExtendMap != null && mExtendMap.size() > 0) {
					setDeviceExtendedInfo(mExtendMap);
				}

			} catch (Exception e) {
				getDataList.add(DataState.EXTENDFAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the same reply into both objects, so Extendquals reports no change until the new
	 * object is edited. A missing object is replaced by a fresh one and stored on the device.
	 */
	public void setDeviceExtendedInfo(Map<String, String> ret) {
		CameraSettingInfo oldInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmOldInfo() == null) {
			oldInfo = new CameraSettingInfo();
		} else {
			oldInfo = DeviceProvider.getInstance().getCurrentDevice().getmOldInfo();
		}

		CameraSettingInfo newInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmNewInfo() == null) {
			newInfo = new CameraSettingInfo();

		} else {
			newInfo = DeviceProvider.getInstance().getCurrentDevice().getmNewInfo();
		}

		// fillExtendedMode returns the object it was given, so these setters store the same
		// instance that was read or created above.
		DeviceProvider.getInstance().getCurrentDevice().setmOldInfo(fillExtendedMode(oldInfo, ret));
		DeviceProvider.getInstance().getCurrentDevice().setmNewInfo(fillExtendedMode(newInfo, ret));

	}

	/**
	 * Overwrites all thirteen fields. A key absent from the reply sets its field to the empty
	 * string, so a partial reply clears older values. The reply key Key1 feeds setKey.
	 */
	public CameraSettingInfo fillExtendedMode(final CameraSettingInfo info, Map<String, String> ret) {

		info.setWirelessDisable(ret.get("WirelessDisable") != null ? ret.get("WirelessDisable") : "");
		info.setWirelessMode(ret.get("WirelessMode") != null ? ret.get("WirelessMode") : "");
		info.setAPExtendName(ret.get("APExtendName") != null ? ret.get("APExtendName") : "");
		info.setKey(ret.get("Key1") != null ? ret.get("Key1") : "");
		info.setAPSSID(ret.get("APSSID") != null ? ret.get("APSSID") : "");
		info.setSSID(ret.get("SSID") != null ? ret.get("SSID") : "");
		info.setWEPEncryption(ret.get("WEPEncryption") != null ? ret.get("WEPEncryption") : "");
		info.setAPWEPEncryption(ret.get("APWEPEncryption") != null ? ret.get("APWEPEncryption") : "");
		info.setAPKey1(ret.get("APKey1") != null ? ret.get("APKey1") : "");
		info.setAPWEPKeyFormat(ret.get("APWEPKeyFormat") != null ? ret.get("APWEPKeyFormat") : "");
		info.setAPAuthenticationType(ret.get("APAuthenticationType") != null ? ret.get("APAuthenticationType") : "");
		info.setAPPreSharedKey(ret.get("APPreSharedKey") != null ? ret.get("APPreSharedKey") : "");
		info.setPreSharedKey(ret.get("PreSharedKey") != null ? ret.get("PreSharedKey") : "");

		return info;
	}

	/**
	 * Same pattern as setDeviceExtendedInfo, but fillSDData keeps fields whose key is missing from
	 * the map instead of clearing them.
	 */
	public void setDeviceSDInfo() {

		CameraSettingInfo oldInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmOldInfo() == null) {
			oldInfo = new CameraSettingInfo();
		} else {
			oldInfo = DeviceProvider.getInstance().getCurrentDevice().getmOldInfo();
		}

		CameraSettingInfo newInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmNewInfo() == null) {
			newInfo = new CameraSettingInfo();

		} else {
			newInfo = DeviceProvider.getInstance().getCurrentDevice().getmNewInfo();
		}

		DeviceProvider.getInstance().getCurrentDevice().setmOldInfo(fillSDData(oldInfo, mSDMap));
		DeviceProvider.getInstance().getCurrentDevice().setmNewInfo(fillSDData(newInfo, mSDMap));

	}

	/**
	 * Fills both objects from mMDMap. Which keys are read depends on the current camera type,
	 * through fillMDData.
	 */
	public void setDeviceMDInfo() {

		CameraSettingInfo oldInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmOldInfo() == null) {
			oldInfo = new CameraSettingInfo();
		} else {
			oldInfo = DeviceProvider.getInstance().getCurrentDevice().getmOldInfo();
		}

		CameraSettingInfo newInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmNewInfo() == null) {
			newInfo = new CameraSettingInfo();

		} else {
			newInfo = DeviceProvider.getInstance().getCurrentDevice().getmNewInfo();
		}

		DeviceProvider.getInstance().getCurrentDevice().setmOldInfo(fillMDData(oldInfo, mMDMap));
		DeviceProvider.getInstance().getCurrentDevice().setmNewInfo(fillMDData(newInfo, mMDMap));

	}

	/**
	 * Reads /config/motion.cgi over plain HTTP at conn.getAddress with 6 s connect and read
	 * timeouts, without chooseConnectionMode or credentials. It is the one method here that adds
	 * MDSUCCESS. A reply other than 200 adds no state and leaves isGetData as it was.
	 */
	public void getMotionDetectionforAPPRO(final ConnectionManager conn) {
		AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
		HttpEngine http = new HttpEngine();
		http.setRequestMethod("GET");
		http.setConnectTimeout(6000);
		http.setReadTimeout(6000);
		try {
			// The scheme is fixed to http here, whatever the device's HTTPS capability.
			http.connect("http://" + conn.getAddress(mDevice) + "/config/motion.cgi");
			if (http.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream is = http.getInputStream();
				BufferedReader bufr = new BufferedReader(new InputStreamReader(is));
				String str;
				HashMap<String, String> list = null;
				if (bufr != null) {
					list = new HashMap<String, String>();
					while ((str = bufr.readLine()) != null) {
						String key = null;
						String value = null;
						// Matches name=value where neither part contains '='. For "a=b=c" the only
						// match is a to b. When a line has several matches, the last pair is kept.
						// A line with no '=' stores a null key with a null value.
						Pattern pattern = Pattern.compile("([^=]+)=([^=\n]*)");
						Matcher matcher = pattern.matcher(str);
						while (matcher.find()) {
							key = matcher.group(1);
							value = matcher.group(2);
						}
						list.put(key, value);
					}
				}
				// Assigned before setDeviceMDInfo, because that method reads the field.
				mMDMap = list;
				setDeviceMDInfo();

				// Recorded only after the reply has been filled into both setting objects.
				getDataList.add(DataState.MDSUCCESS);
				isGetData = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
			getDataList.add(DataState.MDFAIL);

			e.printStackTrace();
			isGetData = false;
		}
	}

	/**
	 * ALPHA cameras use /motion.cgi and others use /config/motion.cgi. A failure records MDFAIL; a
	 * success records no state and only sets isGetData.
	 */
	public void getMotionDetection(final ConnectionManager conn) {
		AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
		String operationString = null;
		// A null camera type is not ALPHA, so it falls through to the /config path.
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = "/motion.cgi";
		} else {
			operationString = "/config/motion.cgi";
		}
		int command = CAMERA_CONTROL_MOTION_DETECTION;
		String commandStr = chooseConnectionMode(operationString, command, conn);
		if (commandStr == null) {
			getDataList.add(DataState.MDFAIL);
			isGetData = false;
		} else {
			try {

				mMDMap = performAction(commandStr);

				setDeviceMDInfo();
				isGetData = true;
			} catch (ClientProtocolException e) {
				getDataList.add(DataState.MDFAIL);
				e.printStackTrace();
				isGetData = false;
			} catch (IOException e) {
				getDataList.add(DataState.MDFAIL);
				e.printStackTrace();
				isGetData = false;
			}
		}

	}

	/**
	 * GETs the recorder XML, parses it, and stores the parsed record as old and record.copy() as
	 * new, so sendAllChangeCgi can compare the pair later. A null URL records nothing and leaves
	 * isGetData unchanged.
	 */
	public void getSDcardRecordInfo(final ConnectionManager conn) {
		String operationString = SDCARD_CGI;
		int command = CAMERA_CONTROL_MOTION_DETECTION;
		String commandStr = chooseConnectionMode(operationString, command, conn);
		if (commandStr != null) {
			try {
				final InputStream sdcardInfo = getStream(commandStr);
				// Parses straight from the live response stream returned by getStream.
				CameraSettingsSDRecord record = XmlParser.parseSDRecord(sdcardInfo);
				// The copy goes into new and the parsed record into old, so edits made through the
				// new info act on the copy.
				CameraSettingsSDRecord recordClone = record.copy();
				setDeviceSDRecordInfo(record, recordClone);
				isGetData = true;
			} catch (Exception e) {
				e.printStackTrace();
				getDataList.add(DataState.SDCARDFAIL);
				isGetData = false;
			}
		}

	}

	public void setSDcradRecordInfo(final ConnectionManager conn, final OnSendListener onSoundDetectionListener) {
		AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		device.getmNewInfo().getSDRecordInfo();
	}

	/**
	 * URL-encodes the pairs as a form body and POSTs it with 15 s connect and read timeouts, then
	 * parses the reply into a map the way performAction does. Encoding, protocol and IO failures
	 * are rethrown as a bare IOException. The connection manager is shut down in finally.
	 */
	private Map<String, String> performPostHttpAction(final String commandStr, List<NameValuePair> pairList) throws IOException,
			ClientProtocolException {
		final DefaultHttpClient hc;
		// The URL prefix picks the helper client. chooseConnectionMode produces https URLs when
		// getCap() exceeds 1.
		if (commandStr.startsWith("https")) {
			hc = HttpClientHelper.getHttpsClient(DeviceProvider.getInstance().getCurrentDevice());
		} else {
			hc = HttpClientHelper.getHttpClient(DeviceProvider.getInstance().getCurrentDevice());
		}

		HttpConnectionParams.setConnectionTimeout(hc.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(hc.getParams(), 15000);
		try {

			// UrlEncodedFormEntity escapes each name and value, so form values may contain & or =
			// without breaking the body.
			HttpEntity httpEntity = new UrlEncodedFormEntity(pairList);
			HttpPost httpPost = new HttpPost(commandStr);
			httpPost.setEntity(httpEntity);
			HttpResponse httpResponse = hc.execute(httpPost);
			InputStream is = httpResponse.getEntity().getContent();
			BufferedReader bufr = new BufferedReader(new InputStreamReader(is));
			String str;
			HashMap<String, String> list = null;
			if (bufr != null) {
				list = new HashMap<String, String>();
				while ((str = bufr.readLine()) != null) {
					String key = null;
					String value = null;
					Pattern pattern = Pattern.compile("([^=]+)=([^=\n]*)");
					Matcher matcher = pattern.matcher(str);
					while (matcher.find()) {
						key = matcher.group(1);
						value = matcher.group(2);
						// Group 2 can match an empty run, so a line such as "Key=" stores an empty
						// string rather than null.
						if (TextUtils.isEmpty(value)) {
							value = "";
						}
					}
					list.put(key, value);
				}
			}
			return list;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IOException();
		}

		catch (ClientProtocolException e) {
			e.printStackTrace();

			throw new IOException();
		}

		catch (IOException e) {
			throw new IOException();
		}

		finally

		{
			// The body has been fully read into the map before this runs, so shutting down here
			// does not cut off parsing.
			hc.getConnectionManager().shutdown();
		}
	}

	/**
	 * GETs the URL with 15 s connect and read timeouts and parses each reply line into the map, as
	 * in performPostHttpAction. Any failure, including one during parsing, surfaces as a bare
	 * IOException.
	 */
	private HashMap<String, String> performAction(final String commandStr) throws IOException, ClientProtocolException {
		final DefaultHttpClient hc;
		if (commandStr.startsWith("https")) {
			hc = HttpClientHelper.getHttpsClient(DeviceProvider.getInstance().getCurrentDevice());
		} else {
			hc = HttpClientHelper.getHttpClient(DeviceProvider.getInstance().getCurrentDevice());
		}

		final HttpGet method = new HttpGet(commandStr);
		HttpConnectionParams.setConnectionTimeout(hc.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(hc.getParams(), 15000);
		try {
			HttpResponse httpResponse = hc.execute(method);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader bufr = new BufferedReader(new InputStreamReader(is));
			String str;
			HashMap<String, String> list = null;
			if (bufr != null) {
				list = new HashMap<String, String>();
				while ((str = bufr.readLine()) != null) {
					String key = null;
					String value = null;
					Pattern pattern = Pattern.compile("([^=]+)=([^=\n]*)");
					Matcher matcher = pattern.matcher(str);
					while (matcher.find()) {
						key = matcher.group(1);
						value = matcher.group(2);
						if (TextUtils.isEmpty(value)) {
							value = "";
						}
					}
					list.put(key, value);
				}
			}

			// values may hold passwords and keys, so only the keys are logged
			Loger.d("LiveController", "The httpEntity keys are " + (list == null ? null : list.keySet()));
			return list;

		} catch (Exception e) {
			// The original exception is dropped, so callers can only tell that the request failed,
			// not why.
			throw new IOException();
		}

		finally

		{
			// Releases the client's connections on success and on failure alike.
			hc.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds the full URL for a path that may already carry its query. It returns null for a null
	 * or empty path and for any connection type value other than the three handled. Callers treat
	 * null as failure. The command argument is not read.
	 */
	private String chooseConnectionMode(final String operationString, final int command, ConnectionManager conn) {
		if (operationString == null || operationString.equals("")) {
			return null;
		}
		boolean supportHttps;
		// A capability above 1 means HTTPS. The three handle methods repeat the same test to
		// choose the scheme and port.
		supportHttps = DeviceProvider.getInstance().getCurrentDevice().getCap() > 1 ? true : false;
		String commandStr = null;
		TunnelWorker.ConnType connectionType = TunnelWorker.ConnType.INIT;

		// Only the relay URL uses this port. It keeps this default when there is no tunnel worker.
		int port = 50080;
		TunnelWorker tunnelWorker = conn.getTunnelWorker();
		// Any value other than 2, 4 or 8 leaves the type at INIT, which matches no case below, so
		// the method returns null.
		int connMode = conn.getConnectTypeValue();

		// 2: local, 4: remote, 8: relay
		if (2 == connMode) {
			connectionType = TunnelWorker.ConnType.LOCAL;
		} else if (4 == connMode) {
			connectionType = TunnelWorker.ConnType.REMOTE;
		} else if (8 == connMode) {
			connectionType = TunnelWorker.ConnType.RELAY;
		}

		// Tunnel 2 is asked for with HTTPS and tunnel 1 with HTTP, matching the scheme
		// handleRelayLiveCtrl will build.
		if (tunnelWorker != null) {
			if (supportHttps) {
				port = tunnelWorker.getTunnel(2);
			} else {
				port = tunnelWorker.getTunnel(1);
			}
		}

		switch (connectionType) {
		case LOCAL:
			commandStr = handleLocalLiveCtrl(operationString);
			break;
		case REMOTE:
			commandStr = handleRemoteLiveCtrl(operationString);
			break;
		case RELAY:
			commandStr = handleRelayLiveCtrl(operationString, port);
			break;
		}
		return commandStr;
	}

	private String handleRelayLiveCtrl(String operationString, int port) {
		String commandStr;
		if (DeviceProvider.getInstance().getCurrentDevice().getCap() > 1) {
			// Repeats chooseConnectionMode's capability test, so the scheme here and the tunnel
			// chosen there agree.
			commandStr = "https://" + "127.0.0.1" + ":" + port + operationString;
		} else {
			commandStr = "http://" + "127.0.0.1" + ":" + port + operationString;
		}
		// the query string may carry passwords, so only the part before it is logged
		Loger.d("LiveController", "The relay live ctrl command is  " + commandStr.split("\\?")[0]);

		return commandStr;

	}

	/**
	 * Uses the UPnP address, with device info entry 3 as the HTTPS port or entry 2 as the HTTP
	 * port.
	 */
	private String handleRemoteLiveCtrl(String operationString) {
		String commandStr;

		if (DeviceProvider.getInstance().getCurrentDevice().getCap() > 1) {
			// getDeviceInfo() must return at least four entries for the HTTPS branch, or indexing
			// throws.
			commandStr = "https://" + DeviceProvider.getInstance().getCurrentDevice().getUpnpIP() + ":"
					+ DeviceProvider.getInstance().getCurrentDevice().getDeviceInfo()[3] + operationString;
		} else {
			commandStr = "http://" + DeviceProvider.getInstance().getCurrentDevice().getUpnpIP() + ":"
					+ DeviceProvider.getInstance().getCurrentDevice().getDeviceInfo()[2] + operationString;
		}
		// the query string may carry passwords, so only the part before it is logged
		Loger.d("LiveController", "The remote live ctrl command is  " + commandStr.split("\\?")[0]);

		return commandStr;

	}

	/**
	 * Uses the local address, with device info entry 1 as the HTTPS port or entry 0 as the HTTP
	 * port.
	 */
	private String handleLocalLiveCtrl(String operationString) {
		String commandStr;
		if (DeviceProvider.getInstance().getCurrentDevice().getCap() > 1) {
			commandStr = "https://" + DeviceProvider.getInstance().getCurrentDevice().getLocalIP() + ":"
					+ DeviceProvider.getInstance().getCurrentDevice().getDeviceInfo()[1] + operationString;
		} else {
			commandStr = "http://" + DeviceProvider.getInstance().getCurrentDevice().getLocalIP() + ":"
					+ DeviceProvider.getInstance().getCurrentDevice().getDeviceInfo()[0] + operationString;
		}
		// the query string may carry passwords, so only the part before it is logged
		Loger.d("LiveController", "The local live ctrl command is  " + commandStr.split("\\?")[0]);
		return commandStr;

	}

	/**
	 * Gets an http client from HttpClientHelper with 6 s connect and read timeouts and stale
	 * checking. Its credentials apply to any host, port and realm.
	 */
	public DefaultHttpClient getHttpClient(Device device) {

		DefaultHttpClient httpClient = HttpClientHelper.getClient("http");
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 6000);
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), true);
		// The default account is used only when both temp values are null. If just one is set, the
		// temp pair is used, with the other part null.
		if (device.getTempAccount() == null && device.getTempPassword() == null) {
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
					new UsernamePasswordCredentials("admin", device.getDevicePassword()));

		} else {
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
					new UsernamePasswordCredentials(device.getTempAccount(), device.getTempPassword()));
		}

		return httpClient;
	}

	/**
	 * Same setup as getHttpClient but starting from the https client. It uses the same rule for
	 * choosing between the temp account and the default account.
	 */
	public DefaultHttpClient getHttpsClient(Device device) {
		DefaultHttpClient httpsClient = HttpClientHelper.getClient("https");
		HttpConnectionParams.setConnectionTimeout(httpsClient.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(httpsClient.getParams(), 6000);
		HttpConnectionParams.setStaleCheckingEnabled(httpsClient.getParams(), true);
		if (device.getTempAccount() == null && device.getTempPassword() == null) {
			httpsClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
					new UsernamePasswordCredentials("admin", device.getDevicePassword()));

		} else {
			httpsClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
					new UsernamePasswordCredentials(device.getTempAccount(), device.getTempPassword()));
		}

		return httpsClient;

	}

	/**
	 * Any URL starting with https gets the HTTPS client, and anything else gets the plain one. A
	 * null url throws NullPointerException.
	 */
	public DefaultHttpClient getClient(final String url) {
		final DefaultHttpClient client;
		if (url.startsWith("https")) {
			client = SDAndMDUtil.getInstance().createHttpsClient();
		} else {
			client = SDAndMDUtil.getInstance().createHttpClient();
		}
		return client;
	}

	/**
	 * Registers only the http scheme, on port 80, with a thread-safe connection manager shared by
	 * this client's requests.
	 */
	private DefaultHttpClient createHttpClient() {
		final HttpParams params = new BasicHttpParams();
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		final ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(mgr, params);
	}

	/**
	 * Registers http on port 80 and https on port 443 through MySSLSocketFactory built over a
	 * freshly loaded, empty key store. It sets HTTP/1.1 and a UTF-8 content charset.
	 */
	private DefaultHttpClient createHttpsClient() {
		final DefaultHttpClient ret;
		try {
			final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			final org.apache.http.conn.ssl.SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			final HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));
			final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

			ret = new DefaultHttpClient(ccm, params);

			return ret;
		} catch (final Exception e) {
			// Any exception during key store or factory setup returns a client with library
			// defaults instead of propagating.
			return new DefaultHttpClient();
		}
	}

	// Converts comma-separated groups of binary digits into hex digits.
	public String toHexFromInterfaceForOther(String s) {

		StringBuilder sb = new StringBuilder();
		int sum = 0;
		// Each group is read as a run of binary digits whose rightmost digit is bit 0. For
		// "0011,1111", 0011 gives 1+2 = 3 and 1111 gives 15, so the result is "3F".
		// Integer.valueOf drops leading zeros, but the loop runs over the string length, so they
		// count as zero bits.
		String[] sArray = s.split(",");
		for (int i = 0; i < sArray.length; i++) {
			// Groups must be runs of at most ten decimal digits. An empty group, a non-digit or a
			// value above Integer.MAX_VALUE throws NumberFormatException, so an empty input string
			// throws too.
			int value = Integer.valueOf(sArray[i]);
			for (int j = 0; j <= sArray[i].length() - 1; j++) {
				int digit = value % 10;
				sum += digit * Math.pow(2, j);
				value = value / 10;
			}
			// Sums from 10 to 15 become letters and anything else is appended in decimal. A
			// five-digit group such as 10000 sums to 16 and appends "16".
			switch (sum) {
			case 10:
				sb.append("A");
				break;
			case 11:
				sb.append("B");
				break;
			case 12:
				sb.append("C");
				break;
			case 13:
				sb.append("D");
				break;
			case 14:
				sb.append("E");
				break;
			case 15:
				sb.append("F");
				break;
			default:
				sb.append(sum);
				break;
			}
			// Reset so each group is converted on its own.
			sum = 0;
		}
		return sb.toString();
	}

	// Expands each block flag into its cell area on a 32-column grid.
	public byte[] forAppro(byte[] array) {

		// Output is 16 rows of 32 cells. Block i sits in band row i/5 and band column i%5. Bands 0
		// to 3 fill rows 3*(i/5) and the row after, so rows 2, 5, 8 and 11 stay 0, while band 4
		// fills rows 12 to 14 and row 15 stays 0.
		byte[] data = new byte[512];
		for (int i = 0; i < array.length; i++) {
			int rowEnd, row, colEnd, col;
			if (i / 5 < 4)
				rowEnd = (i / 5 + 1) * 3 - 1;
			else
				rowEnd = (i / 5 + 1) * 3;
			// Band columns 0 to 3 are six cells wide. Band column 4 runs from cell 24 to cell 31,
			// eight cells, so the grid's right edge is covered.
			if (i % 5 != 4)
				colEnd = (i % 5 + 1) * 6 - 1;
			else
				colEnd = (i % 5 + 1) * 6 + 1;
			// For i = 7 the block fills rows 3 and 4 at columns 12 to 17, which are indexes 108 to
			// 113 and 140 to 145. At most 25 flags are expected; a 26th would write past index 511
			// and throw.
			row = i / 5 * 3;
			col = i % 5 * 6;
			// col runs to colEnd inclusive, then returns to the block's first column and moves
			// down a row, until row reaches rowEnd, which is exclusive. A flag other than 1 writes
			// 0.
			while (row < rowEnd) {
				if (col <= colEnd) {
					if (array[i] == 1) {
						data[row * 32 + col] = 1;
						col = col + 1;
					} else {
						data[row * 32 + col] = 0;
						col = col + 1;
					}
				} else {
					col = i % 5 * 6;
					row++;
				}
			}
		}
		return data;
	}

	// Expands each block flag into its cell area on a 40-column grid.
	public byte[] forNipca(byte[] array) {

		// Output is 30 rows of 40 cells, and each block covers 6 rows by 8 columns. Twenty-five
		// blocks in a 5 by 5 layout fill the 1200 cells exactly, and a 26th flag would index past
		// the end.
		byte[] data = new byte[1200];
		for (int i = 0; i < array.length; i++) {
			int rowEnd, row, colEnd, col;
			// (8i+7) mod 40 equals 8*(i%5)+7, because the start column never exceeds 32. The block
			// therefore ends seven columns after it starts and never wraps.
			colEnd = (((i + 1) * 8) - 1) % 40;
			rowEnd = (i / 5 + 1) * 6;
			row = i / 5 * 6;
			// i*8 % 40 equals 8*(i%5). For i = 6 the block covers rows 6 to 11 and columns 8 to
			// 15, starting at index 6*40+8 = 248.
			col = i * 8 % 40;
			while (row < rowEnd) {
				if (col <= colEnd) {
					if (array[i] == 1) {
						data[row * 40 + col] = 1;
						col = col + 1;
					} else {
						data[row * 40 + col] = 0;
						col = col + 1;
					}
				} else {
					col = i * 8 % 40;
					row++;
				}
			}
		}
		return data;
	}

	/**
	 * Joins the values as decimal digits with a comma before each index divisible by 4 except 0.
	 * For example, [0,0,1,1,1,1,1,1] gives "0011,1111", which is the form
	 * toHexFromInterfaceForOther reads.
	 */
	public String obtainStatusFromInterfaceForOther(byte[] array) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < array.length; i++) {
			// The comma is added before the value, so the result never starts with a comma, and a
			// length that is a multiple of four leaves no trailing one.
			if (i != 0 && (i % 4 == 0)) {
				sb.append(",");
				sb.append(array[i]);
			} else {
				sb.append(array[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Concatenates the values in decimal with no separator. Flags of 0 and 1 give one character
	 * each, so parseDataFromCameraFor93X reverses it position by position.
	 */
	public String obtainStatusFromInterfaceFor93X(byte[] array) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
		}

		return sb.toString();
	}

	/**
	 * Any character other than '1' becomes 0, so the output length equals the input length and an
	 * empty string gives an empty array.
	 */
	public byte[] parseDataFromCameraFor93X(String strMask) {

		byte[] drawable = new byte[strMask.length()];
		for (int i = 0; i < strMask.length(); i++) {
			if ('1' == strMask.charAt(i)) {
				drawable[i] = 1;
			} else {
				drawable[i] = 0;
			}
		}

		return drawable;
	}

	/**
	 * Writes the low seven bits of ints, bit 0 first. For example, 5 (binary 101) gives
	 * [1,0,1,0,0,0,0]. Higher bits are ignored. A negative input produces remainders of -1, so -1
	 * gives [-1,0,0,0,0,0,0].
	 */
	public byte[] parserScheduleDaysFromCamera(int ints) {
		byte[] bytes = new byte[7];
		int result;// 商
		int dividend = ints;// 被除数
		int remainder = 0;// 余数
		for (int i = 0; i < 7; i++) {
			remainder = dividend % 2;
			result = dividend / 2;
			dividend = result;
			bytes[i] = (byte) remainder;
		}
		return bytes;
	}

	// 当前状态转换为Interface
	public int parserScheduleDaysFromInterface(byte[] byteDays) {
		// Inverse of parserScheduleDaysFromCamera: byte i adds byte times 2^i, so [1,0,1,0,0,0,0]
		// gives 5. Math.pow returns a double, and the sum is cast back to int at each step.
		int num = 0;
		for (int i = 0; i < byteDays.length; i++) {
			num = (int) (num + byteDays[i] * Math.pow(2, i));
		}
		return num;
	}

	// Decodes the hex mask into cells, then marks every block that has a set cell.
	public byte[] parseActiveAreaData(String strMask) {
		// Returns 25 block flags: 1 when any cell of that block's area in the decoded grid is
		// non-zero, otherwise 0.
		byte[] data = new byte[25];
		// Four cells per hex digit, most significant bit first. For example, 'A' yields 1,0,1,0
		// and '3' yields 0,0,1,1.
		byte[] drawable = new byte[strMask.length() * 4];
		int str = 0;
		for (int i = 0; i < strMask.length(); i++) {
			switch (strMask.charAt(i)) {
			case '0':
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 0;
				break;
			case '1':
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 1;
				break;
			case '2':
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 0;
				break;
			case '3':
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 1;
				break;
			case '4':
				drawable[str++] = 0;
				drawable[str++] = 4;
				drawable[str++] = 0;
				drawable[str++] = 0;
				break;
			case '5':
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 1;
				break;
			case '6':
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 0;
				break;
			case '7':
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 1;
				break;
			case '8':
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 0;
				break;
			case '9':
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 0;
				drawable[str++] = 1;
				break;
			case 'A':
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 0;
				break;
			case 'B':
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 1;
				drawable[str++] = 1;
				break;
			case 'C':
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 0;
				break;
			case 'D':
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 0;
				drawable[str++] = 1;
				break;
			case 'E':
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 0;
				break;
			case 'F':
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 1;
				drawable[str++] = 1;
				break;
			// Any other character, including lowercase a to f, writes nothing and does not advance
			// str. Later digits then land earlier, and the trailing cells stay 0.
			default:
				break;
			}
		}
		// A mask that decodes to 1200 cells, which is 300 digits, is read with the 40-column
		// layout of forNipca. Any other length is read with the 32-column layout of forAppro.
		if (drawable.length == 1200) {
			for (int i = 0; i < data.length; i++) {
				int rowEnd, row, colEnd, col;
				rowEnd = (i / 5 + 1) * 6;
				colEnd = (((i + 1) * 8) - 1) % 40;
				row = i / 5 * 6;
				col = i * 8 % 40;
				while (row < rowEnd) {
					if (col <= colEnd) {
						if (drawable[row * 40 + col] != 0) {
							data[i] = 1;
							// Leaves this block's scan at the first non-zero cell, since one set
							// cell is enough to mark the block.
							break;
						} else {
							col += 1;
						}
					} else {
						col = i * 8 % 40;
						row++;
					}
				}
			}
		} else {
			// This layout reaches row 14, column 31, which is index 479. A mask shorter than 120
			// digits can therefore throw once a scan passes the end, while a 128-digit mask fits.
			for (int i = 0; i < data.length; i++) {
				int rowEnd, row, colEnd, col;
				if (i / 5 < 4)
					rowEnd = (i / 5 + 1) * 3 - 1;
				else
					rowEnd = (i / 5 + 1) * 3;
				if (i % 5 != 4)
					colEnd = (i % 5 + 1) * 6 - 1;
				else
					colEnd = (i % 5 + 1) * 6 + 1;
				row = i / 5 * 3;
				col = i % 5 * 6;
				while (row < rowEnd) {
					if (col <= colEnd) {
						// Cells at rows 2, 5, 8, 11 and 15, and at any index from 512 on, are
						// never read by this layout.
						if (drawable[row * 32 + col] != 0) {
							data[i] = 1;
							break;
						} else {
							col += 1;
						}
					} else {
						col = i % 5 * 6;
						row++;
					}
				}
			}
		}

		return data;
	}

	public HashMap<String, String> getSDMap() {
		return mSDMap;
	}

	public void setSDMap(HashMap<String, String> mSDMap) {
		getInstance().mSDMap = mSDMap;
	}

	public HashMap<String, String> getMDMap() {
		return mMDMap;
	}

	public void setMDMap(HashMap<String, String> mMDMap) {
		getInstance().mMDMap = mMDMap;
	}

	private static int parseSoundDetection(String ret) {
		if (ret == null || ret.trim().equals("")) {
			return -1;
		} else {
			String mode = ret.substring(ret.indexOf("=") + 1);
			if (mode.equals("1") || mode.equals("yes")) {
				return 1;
			} else if (mode.equals("0") || mode.equals("no")) {
				return 0;
			}
		}
		return -1;
	}

	private static int parseMotionDetectionMask(String ret) {
		if (ret == null || ret.trim().equals("")) {
			return -1;
		} else if (ret.contains("=")) {
			String mode = ret.substring(ret.indexOf("=") + 1);
			for (int i = 0; i < mode.length(); i++) {
				if (mode.charAt(i) != '0') {
					return 0;
				}
			}
			return mode.length();
		} else {
			return -1;
		}
	}

	private static int parseMotionDetection(String ret) {
		if (ret == null || ret.trim().equals("")) {
			return -1;
		} else {

			if (ret.equals("1") || ret.equals("yes")) {
				return 1;
			} else {
				if (ret.equals("0") || ret.equals("no")) {
					return 0;
				}
			}
			return -1;
		}
	}

	/**
	 * Copies each sound detection key present in the map with a non-empty value. Fields whose key
	 * is missing keep their current value. A null map leaves the object untouched, though the log
	 * line still runs. Returns the same object.
	 */
	public CameraSettingInfo fillSDData(final CameraSettingInfo info, HashMap<String, String> infoData) {

		if (infoData != null) {
			if (infoData.get(SDAndMDUtil.SD_ENABLE) != null && "" != infoData.get(SDAndMDUtil.SD_ENABLE)) {
				info.setmSDEnable(infoData.get(SDAndMDUtil.SD_ENABLE));
				Loger.i("info", info.getmSDEnable());
			}
			if (infoData.get(SDAndMDUtil.SD_DB) != null && "" != infoData.get(SDAndMDUtil.SD_DB)) {
				info.setmSDDB(infoData.get(SDAndMDUtil.SD_DB));
				Loger.i("info", info.getmSDDB());
			}
			if (infoData.get(SDAndMDUtil.SD_SCHEDULE_MODE) != null && "" != infoData.get(SDAndMDUtil.SD_SCHEDULE_MODE)) {
				info.setmSDMode(infoData.get(SDAndMDUtil.SD_SCHEDULE_MODE));
				Loger.i("info", info.getmSDMode());
			}
			if (infoData.get(SDAndMDUtil.SD_SCHEDULE_DAY) != null && "" != infoData.get(SDAndMDUtil.SD_SCHEDULE_DAY)) {
				info.setmSDScheduleDay(infoData.get(SDAndMDUtil.SD_SCHEDULE_DAY));
				Loger.i("info", info.getmSDScheduleDay());
			}
			if (infoData.get(SDAndMDUtil.SD_SCHEDULE_TIME_START) != null
					&& "" != infoData.get(SDAndMDUtil.SD_SCHEDULE_TIME_START)) {
				info.setmSDStart(infoData.get(SDAndMDUtil.SD_SCHEDULE_TIME_START));
				Loger.i("info", info.getmSDStart());
			}
			if (infoData.get(SDAndMDUtil.SD_SCHEDULE_TIME_STOP) != null
					&& "" != infoData.get(SDAndMDUtil.SD_SCHEDULE_TIME_STOP)) {
				info.setmSDStop(infoData.get(SDAndMDUtil.SD_SCHEDULE_TIME_STOP));
				Loger.i("info", info.getmSDStop());
			}
		}
		Loger.i("getSoundDetection", "getSoundDetection");
		return info;
	}

	/**
	 * The camera type selects the key set. ALPHA reads the Motion* keys, APPRO reads enable,
	 * mbmask, sensitivity and percentage, and NIPCA reads enable, mbmask, sensitivity and pir,
	 * each into fields of its own. Any other type copies nothing.
	 */
	public CameraSettingInfo fillMDData(final CameraSettingInfo info, HashMap<String, String> infoData) {
		AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
		if (infoData != null) {
			// The type is read from the current device on each call, so the map must come from
			// that same device.
			if (mDevice.get_camera_type() == CameraType.ALPHA) {
				if (infoData.get(SDAndMDUtil.MD_ENABLE) != null && "" != infoData.get(SDAndMDUtil.MD_ENABLE)) {
					info.setmMDEnable(infoData.get(SDAndMDUtil.MD_ENABLE));
				}
				if (infoData.get(SDAndMDUtil.MD_BLOCKSET) != null && "" != infoData.get(SDAndMDUtil.MD_BLOCKSET)) {
					info.setmMDBlockSet(infoData.get(SDAndMDUtil.MD_BLOCKSET));
				}
				if (infoData.get(SDAndMDUtil.MD_SENSITIVITY) != null && "" != infoData.get(SDAndMDUtil.MD_SENSITIVITY)) {
					info.setmMDSensitivity(infoData.get(SDAndMDUtil.MD_SENSITIVITY));
				}
				if (infoData.get(SDAndMDUtil.MD_SCHEDULE_MODE) != null
						&& "" != infoData.get(SDAndMDUtil.MD_SCHEDULE_MODE)) {
					info.setmMDMode(infoData.get(SDAndMDUtil.MD_SCHEDULE_MODE));
				}
				if (infoData.get(SDAndMDUtil.MD_SCHEDULE_DAY) != null
						&& "" != infoData.get(SDAndMDUtil.MD_SCHEDULE_DAY)) {
					info.setmMDScheduleDay(infoData.get(SDAndMDUtil.MD_SCHEDULE_DAY));
				}
				if (infoData.get(SDAndMDUtil.MD_SCHEDULE_TIME_START) != null
						&& "" != infoData.get(SDAndMDUtil.MD_SCHEDULE_TIME_START)) {
					info.setmMDStart(infoData.get(SDAndMDUtil.MD_SCHEDULE_TIME_START));
				}
				if (infoData.get(SDAndMDUtil.MD_SCHEDULE_TIME_STOP) != null
						&& "" != infoData.get(SDAndMDUtil.MD_SCHEDULE_TIME_STOP)) {
					info.setmMDStop(infoData.get(SDAndMDUtil.MD_SCHEDULE_TIME_STOP));
				}
			} else if (mDevice.get_camera_type() == CameraType.APPRO) {
				if (infoData.get(MD_ENABLE_OTHER) != null && "" != infoData.get(MD_ENABLE_OTHER)) {
					info.setmMDEnalbeAppro(infoData.get(MD_ENABLE_OTHER));
				}
				if (infoData.get(MD_MASK) != null && "" != infoData.get(MD_MASK)) {
					info.setmMDMbmaskAPPRO(infoData.get(MD_MASK));
				}
				if (infoData.get(MD_SENSITIVITY_OTHER) != null && "" != infoData.get(MD_SENSITIVITY_OTHER)) {
					info.setmMDSentivityAPPRO(infoData.get(MD_SENSITIVITY_OTHER));
				}
				if (infoData.get(MD_PERCENTAGE_OTHER) != null && "" != infoData.get(MD_PERCENTAGE_OTHER)) {
					info.setmMDPercentageAPPRO(infoData.get(MD_PERCENTAGE_OTHER));
				}
			} else if (mDevice.get_camera_type() == CameraType.NIPCA) {
				if (infoData.get(MD_ENABLE_OTHER) != null && "" != infoData.get(MD_ENABLE_OTHER)) {
					info.setmMDEnableNIPICA(infoData.get(MD_ENABLE_OTHER));
				}
				if (infoData.get(MD_MASK) != null && "" != infoData.get(MD_MASK)) {
					info.setmMDMbmaskNIPICA(infoData.get(MD_MASK));
				}
				if (infoData.get(MD_SENSITIVITY_OTHER) != null && "" != infoData.get(MD_SENSITIVITY_OTHER)) {
					info.setmMDSensitivityNIPICA(infoData.get(MD_SENSITIVITY_OTHER));
				}
				if (infoData.get(MD_PIR_OTHER) != null && "" != infoData.get(MD_PIR_OTHER)) {
					info.setmMDPirNIPICA(infoData.get(MD_PIR_OTHER));
				}
			}
		}
		Loger.i("getMotionDetection", "getMotionDetection");
		return info;
	}

	private String parseRename(String ret) {
		if (ret == null || ret.trim().equals("")) {
			return null;
		} else if (ret.contains("=")) {
			String name = ret.substring(ret.indexOf("=") + 1);
			return name;
		} else {
			return null;
		}
	}

	/**
	 * Builds the extender form in a fixed order from the new info. Only the AP-side fields are
	 * sent; SSID, Key, WEPEncryption, PreSharedKey and WirelessDisable, which fillExtendedMode
	 * reads, are not part of it.
	 */
	public List<NameValuePair> setExtendSendInfo(CameraSettingInfo info) {
		BasicNameValuePair wirelessMode = new BasicNameValuePair("WirelessMode", info.getWirelessMode());
		BasicNameValuePair apSSID = new BasicNameValuePair("APSSID", info.getAPSSID());
		BasicNameValuePair apExtendName = new BasicNameValuePair("APExtendName", info.getAPExtendName());
		BasicNameValuePair apPreSharedKey = new BasicNameValuePair("APPreSharedKey", info.getAPPreSharedKey());
		BasicNameValuePair apWEPEncryption = new BasicNameValuePair("APWEPEncryption", info.getAPWEPEncryption());
		BasicNameValuePair apWEPKeyFormat = new BasicNameValuePair("APWEPKeyFormat", info.getAPWEPKeyFormat());
		BasicNameValuePair apKey1 = new BasicNameValuePair("APKey1", info.getAPKey1());
		BasicNameValuePair apAuthenticationType = new BasicNameValuePair("APAuthenticationType",
				info.getAPAuthenticationType());
		// Sent as a form value here; the GET-based senders append the same setting to their query
		// instead.
		BasicNameValuePair configReboot = new BasicNameValuePair("ConfigReboot", "no");
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(wirelessMode);
		valuePairs.add(apSSID);
		valuePairs.add(apExtendName);
		valuePairs.add(apPreSharedKey);
		valuePairs.add(apWEPEncryption);
		valuePairs.add(apWEPKeyFormat);
		valuePairs.add(apKey1);
		valuePairs.add(apAuthenticationType);
		valuePairs.add(configReboot);
		return valuePairs;
	}

	/**
	 * Builds six name=value pairs joined by &. A null field is appended as the text "null" by
	 * StringBuffer.
	 */
	public String setSDSendInfo(CameraSettingInfo info) {
		StringBuffer infoStr = new StringBuffer();
		infoStr.append(SDAndMDUtil.SD_ENABLE);
		infoStr.append("=");
		infoStr.append(info.getmSDEnable());
		infoStr.append("&");
		infoStr.append(SDAndMDUtil.SD_DB);
		infoStr.append("=");
		infoStr.append(info.getmSDDB());
		infoStr.append("&");
		infoStr.append(SDAndMDUtil.SD_SCHEDULE_MODE);
		infoStr.append("=");
		infoStr.append(info.getmSDMode());
		infoStr.append("&");
		infoStr.append(SDAndMDUtil.SD_SCHEDULE_DAY);
		infoStr.append("=");
		infoStr.append(info.getmSDScheduleDay());
		infoStr.append("&");
		infoStr.append(SDAndMDUtil.SD_SCHEDULE_TIME_START);
		infoStr.append("=");
		infoStr.append(info.getmSDStart());
		infoStr.append("&");
		infoStr.append(SDAndMDUtil.SD_SCHEDULE_TIME_STOP);
		infoStr.append("=");
		infoStr.append(info.getmSDStop());
		return infoStr.toString();
	}

	/**
	 * Returns an empty string when the device lacks email support. ALPHA cameras get the Email*
	 * keys and all other types get the smtp keys.
	 */
	public String setEmailSendInfo(CameraSettingInfo info) {
		AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
		StringBuffer infoStr = new StringBuffer();
		if (mDevice.is_support_email()) {
			if (mDevice.get_camera_type() == CameraType.ALPHA) {
				setEmailChangeFor93X(info, infoStr);
			} else {
				setEmailChangeFor942(info, infoStr);
			}

		}
		return infoStr.toString();
	}

	/**
	 * The schedule enable value is sent three times, as enable, smtpEnable1 and toSmtp.
	 * getmOldInfo().getmEmail() must be non-null, because its password is compared below.
	 */
	private void setEmailChangeFor942(CameraSettingInfo info, StringBuffer infoStr) {
		infoStr.append("smtpServer1");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailSMTPServerAddress());
		infoStr.append("&");
		infoStr.append("smtpPort1");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailSMTPPortNumber());
		infoStr.append("&");
		infoStr.append("sender1");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailSenderAddress());
		infoStr.append("&");
		infoStr.append("smtpUser1");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailUserName());
		infoStr.append("&");
		infoStr.append("enable");// EmailScheduleEnable
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailScheduleEnable());
		infoStr.append("&");
		infoStr.append("smtpEnable1");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailScheduleEnable());
		infoStr.append("&");
		infoStr.append("toSmtp");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailScheduleEnable());
		infoStr.append("&");
		infoStr.append("receiver1");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailReceiverAddress());
		// the password is only sent when it was changed
		if (DeviceProvider.getInstance().getCurrentDevice().getmOldInfo().getmEmail().getEmailPassword()
				.equals(info.getmEmail().getEmailPassword())) {

		} else {
			// Added last and only in this branch, so an unchanged password leaves the query ending
			// at receiver1.
			infoStr.append("&");
			infoStr.append("smtpPass1");
			infoStr.append("=");
			infoStr.append(info.getmEmail().getEmailPassword());
		}
	}

	/**
	 * All seven fields are sent, including the password on every call.
	 */
	private void setEmailChangeFor93X(CameraSettingInfo info, StringBuffer infoStr) {
		infoStr.append("EmailSMTPServerAddress");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailSMTPServerAddress());
		infoStr.append("&");
		infoStr.append("EmailSMTPPortNumber");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailSMTPPortNumber());
		infoStr.append("&");
		infoStr.append("EmailSenderAddress");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailSenderAddress());
		infoStr.append("&");
		infoStr.append("EmailUserName");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailUserName());
		infoStr.append("&");
		infoStr.append("EmailPassword");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailPassword());
		infoStr.append("&");
		infoStr.append("EmailScheduleEnable");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailScheduleEnable());
		infoStr.append("&");
		infoStr.append("EmailReceiverAddress");
		infoStr.append("=");
		infoStr.append(info.getmEmail().getEmailReceiverAddress());
	}

	/**
	 * Builds the query for the current camera type. A type other than ALPHA, APPRO or NIPCA yields
	 * an empty string.
	 */
	public String setSendMDInfo(final CameraSettingInfo info) {
		AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
		StringBuffer infoStr = new StringBuffer();
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			infoStr.append(SDAndMDUtil.MD_ENABLE);
			infoStr.append("=");
			infoStr.append(info.getmMDEnable());
			infoStr.append("&");
			infoStr.append(SDAndMDUtil.MD_BLOCKSET);
			infoStr.append("=");
			infoStr.append(info.getmMDBlockSet());
			infoStr.append("&");
			infoStr.append(SDAndMDUtil.MD_SENSITIVITY);
			infoStr.append("=");
			infoStr.append(info.getmMDSensitivity());
			infoStr.append("&");
			infoStr.append(SDAndMDUtil.MD_SCHEDULE_MODE);
			infoStr.append("=");
			infoStr.append(info.getmMDMode());
			infoStr.append("&");
			infoStr.append(SDAndMDUtil.MD_SCHEDULE_DAY);
			infoStr.append("=");
			infoStr.append(info.getmMDScheduleDay());
			infoStr.append("&");
			infoStr.append(SDAndMDUtil.MD_SCHEDULE_TIME_START);
			infoStr.append("=");
			infoStr.append(info.getmMDStart());
			infoStr.append("&");
			infoStr.append(SDAndMDUtil.MD_SCHEDULE_TIME_STOP);
			infoStr.append("=");
			infoStr.append(info.getmMDStop());
		} else if (mDevice.get_camera_type() == CameraType.APPRO) {
			infoStr.append(MD_ENABLE_OTHER);
			infoStr.append("=");
			infoStr.append(info.getmMDEnalbeAppro());
			infoStr.append("&");
			infoStr.append(MD_MASK);
			infoStr.append("=");
			infoStr.append(info.getmMDMbmaskAPPRO());
			infoStr.append("&");
			infoStr.append(MD_SENSITIVITY_OTHER);
			infoStr.append("=");
			infoStr.append(info.getmMDSentivityAPPRO());
			infoStr.append("&");
			infoStr.append(MD_PERCENTAGE_OTHER);
			infoStr.append("=");
			infoStr.append(info.getmMDPercentageAPPRO());
		} else if (mDevice.get_camera_type() == CameraType.NIPCA) {
			infoStr.append(MD_ENABLE_OTHER);
			infoStr.append("=");
			infoStr.append(info.getmMDEnableNIPICA());
			infoStr.append("&");
			infoStr.append(MD_MASK);
			infoStr.append("=");
			infoStr.append(info.getmMDMbmaskNIPICA());
			infoStr.append("&");
			infoStr.append(MD_SENSITIVITY_OTHER);
			infoStr.append("=");
			infoStr.append(info.getmMDSensitivityNIPICA());
			infoStr.append("&");
			infoStr.append(MD_PIR_OTHER);
			infoStr.append("=");
			infoStr.append(info.getmMDPirNIPICA());
		}
		return infoStr.toString();

	}

	/**
	 * GETs the sound settings query on a new thread. The reply is taken as the camera's current
	 * settings and filled into both objects, so old and new match after a successful send.
	 */
	public void sendSDChange(final String cgi, final ConnectionManager conn,
			final SendDataListener onSendListener) {

		new Thread() {

			public void run() {
				
				// The query is part of the path, and chooseConnectionMode only adds the scheme,
				// host and port in front.
				final String operationString = "/sdbdetection.cgi?" + cgi + "&ConfigReboot=no";
				final int command = CAMERA_CONTROL_SOUND_DETECTION;
				final String commandStr = chooseConnectionMode(operationString, command, conn);
				if (commandStr == null) {
					onSendListener.onChangeInfo(AppEnum.SDFAIL);
				} else {

					try {
						mSDMap = performAction(commandStr);
						// 处理声音检测
						setDeviceSDInfo();
						onSendListener.onChangeInfo(AppEnum.SDSUCCESS);
					} catch (Exception e) {
						onSendListener.onChangeInfo(AppEnum.SDFAIL);
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * Sends the recording query on a new thread, then parses the XML reply and stores it as old
	 * and its copy as new, as getSDcardRecordInfo does.
	 */
	public void sendSDCardChange(final String cgi, final ConnectionManager conn,
			final SendDataListener onSendListener) {

		new Thread() {

			public void run() {
				// SDCARD_CGI has no trailing '?', so one is inserted here before the query.
				final String operationString = SDCARD_CGI + "?" + cgi;
				final int command = CAMERA_CONTROL_SOUND_DETECTION;
				final String commandStr = chooseConnectionMode(operationString, command, conn);
				if (commandStr == null) {
					onSendListener.onChangeInfo(AppEnum.SDCARDFAIL);
				} else {

					try {
						final InputStream sdcardInfo = getStream(commandStr);
						CameraSettingsSDRecord record = XmlParser.parseSDRecord(sdcardInfo);
						CameraSettingsSDRecord recordClone = record.copy();
						setDeviceSDRecordInfo(record, recordClone);
						onSendListener.onChangeInfo(AppEnum.SDCARDSUCCESS);
					} catch (Exception e) {
						onSendListener.onChangeInfo(AppEnum.SDCARDFAIL);
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * Sends the motion query on a new thread and refills both objects from the reply. Which keys
	 * are read depends on the camera type.
	 */
	public void sendMDChange(final String cgi, final ConnectionManager conn,
			final SendDataListener onSendListener) {

		new Thread() {

			public void run() {
				final String operationString;
				AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
				// Only ALPHA requests carry ConfigReboot=no; the /config/motion.cgi path gets the
				// query as built.
				if (mDevice.get_camera_type() == CameraType.ALPHA) {
					operationString = "/motion.cgi?" + cgi + "&ConfigReboot=no";
				} else {
					operationString = "/config/motion.cgi?" + cgi;
				}

				final int command = CAMERA_CONTROL_SOUND_DETECTION;
				final String commandStr = chooseConnectionMode(operationString, command, conn);
				if (commandStr == null) {
					onSendListener.onChangeInfo(AppEnum.MDFAIL);
				} else {

					try {
						mMDMap = performAction(commandStr);
						setDeviceMDInfo();
						onSendListener.onChangeInfo(AppEnum.MDSUCCESS);
					} catch (Exception e) {
						onSendListener.onChangeInfo(AppEnum.MDFAIL);
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * ALPHA cameras answer /email.cgi with key=value lines, and other types answer
	 * /cgi/admin/adv_snapshot_cont.cgi with XML. Devices without email support record nothing.
	 */
	public void getCameraEmailInfo(final ConnectionManager conn) {
		AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
		if (mDevice.is_support_email()) {
			String operationString;
			if (mDevice.get_camera_type() == CameraType.ALPHA) {
				operationString = "/email.cgi";
				getCameraEmailInfoFor93x(conn, operationString);
			} else {
				operationString = "/cgi/admin/adv_snapshot_cont.cgi";
				getCameraEmailInfoFor942(conn, operationString);
			}
		}
	}

	/**
	 * Runs on the caller's thread, which is sendEmailChange's worker. Two fillDataEmail calls
	 * produce two distinct objects with equal values, one for old and one for new.
	 */
	public void sendCameraEmailInfoFor93x(final ConnectionManager conn, final String operationString,
			final SendDataListener onSendListener) {
		final int command = CAMERA_CONTROL_SOUND_DETECTION;
		final String commandStr = chooseConnectionMode(operationString, command, conn);

		if (commandStr == null) {
			onSendListener.onChangeInfo(AppEnum.EMFAIL);
			isGetData = false;
		} else {

			try {
				mEmailMap = performAction(commandStr);
				// If the reply left mEmailMap null, both objects are null, and setDeviceEmailInfo
				// stores null emails.
				CameraSettingEmail oldEmail = fillDataEmail();
				CameraSettingEmail newEmail = fillDataEmail();
				setDeviceEmailInfo(oldEmail, newEmail);
				onSendListener.onChangeInfo(AppEnum.EMSUCCESS);
				isGetData = true;

			} catch (Exception e) {
				onSendListener.onChangeInfo(AppEnum.EMFAIL);
				e.printStackTrace();
				isGetData = false;
			}

		}
	}

	/**
	 * Read counterpart of sendCameraEmailInfoFor93x. It records EMFAIL on failure and sets
	 * isGetData, but records no success state.
	 */
	public void getCameraEmailInfoFor93x(final ConnectionManager conn, final String operationString) {
		final int command = CAMERA_CONTROL_SOUND_DETECTION;
		final String commandStr = chooseConnectionMode(operationString, command, conn);

		if (commandStr == null) {
			getDataList.add(DataState.EMFAIL);
			isGetData = false;
		} else {

			try {
				mEmailMap = performAction(commandStr);
				CameraSettingEmail oldEmail = fillDataEmail();
				CameraSettingEmail newEmail = fillDataEmail();
				setDeviceEmailInfo(oldEmail, newEmail);
				isGetData = true;

			} catch (Exception e) {
				getDataList.add(DataState.EMFAIL);
				e.printStackTrace();
				isGetData = false;
			}

		}
	}

	/**
	 * Parses the XML reply and stores the parsed email as old and its copy as new. This path does
	 * not change isGetData, unlike the ALPHA sender.
	 */
	public void sendCameraEmailInfoFor942(final ConnectionManager conn, final String operationString,
			final SendDataListener onSendListener) {
		final int command = CAMERA_CONTROL_SOUND_DETECTION;
		final String commandStr = chooseConnectionMode(operationString, command, conn);

		if (commandStr == null) {
			onSendListener.onChangeInfo(AppEnum.EMFAIL);
		} else {
			try {
				mEmailInfoInputStream = getStream(commandStr);
				CameraSettingEmail email = XmlParser.parseEmail(mEmailInfoInputStream);
				// The copy goes into new, so edits through the new info act on the copy while old
				// keeps the parsed email.
				CameraSettingEmail emailClone = email.copy();
				setDeviceEmailInfo(email, emailClone);
				onSendListener.onChangeInfo(AppEnum.EMSUCCESS);
			} catch (Exception e) {
				onSendListener.onChangeInfo(AppEnum.EMFAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read counterpart of sendCameraEmailInfoFor942. The stream is kept in mEmailInfoInputStream
	 * and parsed right away.
	 */
	public void getCameraEmailInfoFor942(final ConnectionManager conn, final String operationString) {
		final int command = CAMERA_CONTROL_SOUND_DETECTION;
		final String commandStr = chooseConnectionMode(operationString, command, conn);

		if (commandStr == null) {
			getDataList.add(DataState.EMFAIL);
			isGetData = false;
		} else {
			try {
				mEmailInfoInputStream = getStream(commandStr);
				CameraSettingEmail email = XmlParser.parseEmail(mEmailInfoInputStream);
				CameraSettingEmail emailClone = email.copy();
				setDeviceEmailInfo(email, emailClone);
				isGetData = true;
			} catch (Exception e) {
				getDataList.add(DataState.EMFAIL);
				e.printStackTrace();
				isGetData = false;
			}
		}
	}

	/**
	 * Returns the live response body with 20 s connect and read timeouts. The client stays open so
	 * the caller can read the stream after this returns.
	 */
	private InputStream getStream(final String commandStr) throws IOException, ClientProtocolException {
		final DefaultHttpClient hc;
		if (commandStr.startsWith("https")) {
			hc = HttpClientHelper.getHttpsClient(DeviceProvider.getInstance().getCurrentDevice());
		} else {
			hc = HttpClientHelper.getHttpClient(DeviceProvider.getInstance().getCurrentDevice());
		}

		final HttpGet method = new HttpGet(commandStr);
		HttpConnectionParams.setConnectionTimeout(hc.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(hc.getParams(), 20000);

		// Any status code is accepted here; a non-XML error body only fails later, inside
		// XmlParser.
		HttpResponse httpResponse = hc.execute(method);
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream mis = httpEntity.getContent();
		return mis;
	}

	/**
	 * Picks the email path by camera type and runs the matching sender on a new thread. Without
	 * email support, no request is made and no callback fires.
	 */
	public void sendEmailChange(final String cgi, final ConnectionManager conn,
			final SendDataListener onSendListener) {

		new Thread() {

			public void run() {
				AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
				if (mDevice.is_support_email()) {
					String operationString;
					if (mDevice.get_camera_type() == CameraType.ALPHA) {
						operationString = "/email.cgi?" + cgi + "&ConfigReboot=no" ;
						sendCameraEmailInfoFor93x(conn, operationString , onSendListener);
					} else {
						operationString = "/cgi/admin/adv_snapshot_cont.cgi?" + cgi ;
						sendCameraEmailInfoFor942(conn, operationString, onSendListener);
					}
				}
			}

		}.start();
	}

	/**
	 * Returns null when no email map has been loaded. Missing keys become empty strings, except
	 * the port, which has its own default.
	 */
	public CameraSettingEmail fillDataEmail() {
		CameraSettingEmail email = null;
		if (mEmailMap != null) {
			email = new CameraSettingEmail();

			email.setEmailSenderAddress(mEmailMap.get("EmailSenderAddress") != null ? mEmailMap.get("EmailSenderAddress") : "");
			email.setEmailSMTPServerAddress(mEmailMap.get("EmailSMTPServerAddress") != null ?mEmailMap.get("EmailSMTPServerAddress") : "");
			// A reply without EmailSMTPPortNumber gets "25" rather than an empty string.
			email.setEmailSMTPPortNumber(mEmailMap.get("EmailSMTPPortNumber") != null ?mEmailMap.get("EmailSMTPPortNumber") : "25");
			email.setEmailReceiverAddress(mEmailMap.get("EmailReceiverAddress") != null ? mEmailMap.get("EmailReceiverAddress") : "");
			email.setEmailUserName(mEmailMap.get("EmailUserName") != null ? mEmailMap.get("EmailUserName") : "");
			email.setEmailPassword(mEmailMap.get("EmailPassword") != null ? mEmailMap.get("EmailPassword"):"");
			email.setEmailScheduleEnable(mEmailMap.get("EmailScheduleEnable") != null ? mEmailMap.get("EmailScheduleEnable") : "");
		}
		return email;
	}

	/**
	 * Puts the emails into the device's current setting objects. Unlike setDeviceExtendedInfo, it
	 * never stores a newly created object on the device, so it relies on both objects already
	 * existing, which sendGetCgi provides.
	 */
	public void setDeviceEmailInfo(CameraSettingEmail mOldEmail, CameraSettingEmail mNewEmail) {

		CameraSettingInfo oldInfo = null;
		if (DeviceProvider.getInstance().getCurrentDevice().getmOldInfo() == null) {
			oldInfo = new CameraSettingInfo();
		} else {
			oldInfo = DeviceProvider.getInstance().getCurrentDevice().getmOldInfo();
		}

		CameraSettingInfo newInfo = null;
		if ( DeviceProvider.getInstance().getCurrentDevice().getmNewInfo() == null) {
			newInfo = new CameraSettingInfo();

		} else {
			newInfo =  DeviceProvider.getInstance().getCurrentDevice().getmNewInfo();
		}

		oldInfo.setmEmail(mOldEmail);
		newInfo.setmEmail(mNewEmail);
	}
	
	/**
	 * Same rule as setDeviceEmailInfo: a record lands on the device only when the device already
	 * holds both setting objects.
	 */
	public void setDeviceSDRecordInfo(CameraSettingsSDRecord mOldRecord, CameraSettingsSDRecord mNewRecord) {
		AdvancedDevice device =DeviceProvider.getInstance().getCurrentDevice();
		CameraSettingInfo oldInfo = null;
		if (device.getmOldInfo() == null) {
			oldInfo = new CameraSettingInfo();
		} else {
			oldInfo = device.getmOldInfo();
		}

		CameraSettingInfo newInfo = null;
		if (device.getmNewInfo() == null) {
			newInfo = new CameraSettingInfo();

		} else {
			newInfo = device.getmNewInfo();
		}

		oldInfo.setSDRecordInfo(mOldRecord);
		newInfo.setSDRecordInfo(mNewRecord);
	}

	/**
	 * Runs on the calling thread and puts newName into the query as given. The outcome goes both
	 * to the listener and to setDataList, which must be non-null.
	 */
	public void sendRename(final String newName, final ConnectionManager conn, final SendDataListener onSendListener) {
		AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
		String operationString = null;
		if (device.get_camera_type() == CameraType.ALPHA) {
			// ALPHA cameras use system.cgi with CameraName plus ConfigReboot=no; other types use
			// camera_info.cgi with name.
			operationString = "/system.cgi?CameraName=" + newName + "&ConfigReboot=no";
		} else {
			operationString = "/config/camera_info.cgi?name=" + newName;
		}
		final int command = CAMERA_CONTROL_RENAME;

		final String commandStr = chooseConnectionMode(operationString, command, conn);
		if (commandStr == null) {
			onSendListener.onChangeInfo(AppEnum.RENAMEFAIL);
			setDataList.add(AppEnum.RENAMEFAIL);
		} else {

			try {
				// RENAMESUCCESS is added before resetName runs. If resetName throws, the catch
				// also adds RENAMEFAIL and calls the listener with failure.
				HashMap<String, String> ret = performAction(commandStr);
				setDataList.add(AppEnum.RENAMESUCCESS);
				resetName(ret, device);
				onSendListener.onChangeInfo(AppEnum.RENAMESUCCESS);
			} catch (Exception e) {
				onSendListener.onChangeInfo(AppEnum.RENAMEFAIL);
				setDataList.add(AppEnum.RENAMEFAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the name the camera reports back into both objects, so renameEquals sees no change
	 * afterwards. A reply without the key sets both names to null.
	 */
	private void resetName(HashMap<String, String> ret, AdvancedDevice device) {
		if (device.get_camera_type() == CameraType.ALPHA) {
			device.getmOldInfo().setmRename(ret.get("CameraName"));
			device.getmNewInfo().setmRename(ret.get("CameraName"));
		} else {
			device.getmOldInfo().setmRename(ret.get("name"));
			device.getmNewInfo().setmRename(ret.get("name"));
		}
	}

	public interface OnSendListener {
		public void onSendRespond(int pos, String msg);
	}

	public interface OnRenameListener {
		public void onRename(String status);
	}

	public interface OnMotionDetectionPlusListener {
		public void onMotionDetection(int checkBox, String msg);
	}

	/**
	 * Receives one AppEnum per group result, on whichever thread ran that request, which is
	 * usually a worker rather than the UI thread.
	 */
	public interface SendDataListener {
		public void onChangeInfo(AppEnum info);
	}

	/**
	 * Called once at the end of sendGetCgi with the final isGetData value.
	 */
	public interface GetDataListener {
		public void onGetInfo(boolean isSendSuccess);
	}

	public interface GetCGIListener {
		public void onGetCGI(DataState message);
	}
}
