/*
 * Reads and toggles motion detection on a camera, picking CGI paths and parameter names by the
 * camera type reported by the inherited mDevice (ALPHA versus APPRO and NIPCA). Reads run on a new
 * thread and report, through the two listener interfaces, either the raw reply as a key/value map
 * or a parsed MD_ON/MD_OFF/MD_UNKNOW value. Turning detection on first fetches the current mbmask
 * from the device on the caller's thread. When every block of that mask is zero, a mask selecting
 * all blocks is appended to the enable command. Setting and reading the switch share one helper
 * that parses the reply into a mode.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.Loger;

import java.util.List;
import java.util.Map;

public class MotionDetectionController extends BaseController {

	/**
	 * MD_ON, MD_OFF and MD_UNKNOW are the values given to OnMotionDetectionSwitchListener; the
	 * helper below also passes a literal -1, which equals MD_UNKNOW.
	 */
	public static final int MD_ON = 1;
	public static final int MD_OFF = 0;
	public static final int MD_UNKNOW = -1;
	private static final String GET_MOTION_DETECTION_CGI = "/config/motion.cgi";
	/**
	 * ALPHA cameras use the bare /motion.cgi paths with MotionDetectionEnable and
	 * MotionDetectionBlockSet, while APPRO and NIPCA use /config/motion.cgi with enable and
	 * mbmask.
	 */
	private static final String GET_MOTION_DETECTION_CGI_ALPHA = "/motion.cgi";
	private static final String SET_MOTION_DETECTION_ON_CGI = "/config/motion.cgi?enable=yes";
	private static final String SET_MOTION_DETECTION_OFF_CGI = "/config/motion.cgi?enable=no";
	private static final String SET_MOTION_DETECTION_ON_CGI_ALPHA = "/motion.cgi?MotionDetectionEnable=1&ConfigReboot=no";
	private static final String SET_MOTION_DETECTION_OFF_CGI_ALPHA = "/motion.cgi?MotionDetectionEnable=0&ConfigReboot=no";
	private static final String GET_MOTION_DETECTION_MASK_CGI = "/config/motion.cgi";
	private static final String GET_MOTION_DETECTION_MASK_CGI_ALPHA = "/motion.cgi";

	private static MotionDetectionController mInstance = null;

	private MotionDetectionController() {

	}

	public static MotionDetectionController getInstance() {
		if (mInstance == null) {
			mInstance = new MotionDetectionController();
		}
		return mInstance;
	}

	public void setMotionDetection(boolean mode,
			OnMotionDetectionSwitchListener listener) {
		String operationString = null;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			if (mode) {
				// Enabling first reads the current mask synchronously, so this call can block on
				// the network before its own worker thread starts.
				String mbmask = getMotionDetectionMask();
				Loger.d("MotionDetectionController", "The mbmask is " + mbmask);
				// An unreadable mask stops here: MD_UNKNOW is delivered on the calling thread and
				// no set command is sent.
				if (mbmask == null) {
					listener.onMotionDetection(MD_UNKNOW);
					return;
				}
				// mbmask is either "" or a complete "&MotionDetectionBlockSet=..." parameter,
				// appended after ConfigReboot=no.
				operationString = SET_MOTION_DETECTION_ON_CGI_ALPHA + mbmask;
			} else {
				operationString = SET_MOTION_DETECTION_OFF_CGI_ALPHA;
			}
		} else if (mDevice.get_camera_type() == CameraType.APPRO) {
			if (mode) {
				String mbmask = getMotionDetectionMask();
				Loger.d("MotionDetectionController", "The mbmask is " + mbmask);
				if (mbmask == null) {
					listener.onMotionDetection(MD_UNKNOW);
					return;
				}
				operationString = SET_MOTION_DETECTION_ON_CGI + mbmask;
			} else {
				operationString = SET_MOTION_DETECTION_OFF_CGI;
			}
		} else if (mDevice.get_camera_type() == CameraType.NIPCA) {
			if (mode) {
				String mbmask = getMotionDetectionMask();
				Loger.d("MotionDetectionController", "The mbmask is " + mbmask);
				if (mbmask == null) {
					listener.onMotionDetection(MD_UNKNOW);
					return;
				}
				operationString = SET_MOTION_DETECTION_ON_CGI + mbmask;
			} else {
				operationString = SET_MOTION_DETECTION_OFF_CGI;
			}
		}
		// The switch helper parses the set command's reply the same way as a read, so the listener
		// receives the state the camera reports rather than a bare success flag.
		performMotionDetectionSwitchActionInternal(operationString, listener);
	}

	/**
	 * Reads the raw motion settings with performActionBySocket and a 15-second limit (1000 * 15
	 * ms). The listener gets the reply as a key/value map, or null on an empty reply or an error,
	 * on a worker thread.
	 */
	public void getMotionDetection(
			OnMotionDetectionListener onMotionDetectionListener) {

		String operationString = GET_MOTION_DETECTION_CGI;
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = GET_MOTION_DETECTION_CGI_ALPHA;
		}
		performMotionDetectionActionInternal(operationString,
				onMotionDetectionListener);
	}

	/**
	 * Uses the same read path as getMotionDetection, but the reply is reduced to MD_ON, MD_OFF or
	 * MD_UNKNOW by parseMotionDetection.
	 */
	public void getMotionDetectionSwitch(
			OnMotionDetectionSwitchListener onMotionDetectionSwitchListener) {

		String operationString = GET_MOTION_DETECTION_CGI;
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = GET_MOTION_DETECTION_CGI_ALPHA;
		}
		performMotionDetectionSwitchActionInternal(operationString,
				onMotionDetectionSwitchListener);
	}

	private String getMotionDetectionMask() {
		String operationString;
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = GET_MOTION_DETECTION_MASK_CGI_ALPHA;
		} else {
			operationString = GET_MOTION_DETECTION_MASK_CGI;
		}
		List<String> list;
		try {
			list = performAction(operationString);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		List<String> retList = list;
		if (retList != null && retList.size() > 0) {
			// The first line starting with "mbmask" wins; when none does, the second line is used.
			int temp = 1;
			for (int i = 0; i < retList.size(); i++) {
				if (retList.get(i).startsWith("mbmask")) {
					temp = i;
					break;
				}
			}
			// For example, "mbmask=0000" gives 4, which builds four 'F's ("&mbmask=FFFF") or four
			// '1's on ALPHA ("&MotionDetectionBlockSet=1111"). A non-zero character gives 0 and
			// returns "", so no mask parameter is added. A value that can't be parsed gives -1 and
			// returns null.
			int maskNum = parseMotionDetectionMask(retList.get(temp));
			if (maskNum > 0) {
				StringBuilder sb = new StringBuilder();
				for (; maskNum != 0; maskNum--) {
					if (mDevice.get_camera_type() == CameraType.ALPHA) {
						sb.append("1");
					} else
						sb.append("F");
				}
				return (mDevice.get_camera_type() == CameraType.ALPHA) ? "&MotionDetectionBlockSet="
						+ sb.toString() : "&mbmask=" + sb.toString();
			} else if (maskNum == 0) {
				return "";
			} else if (maskNum < 0) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The listener is called on the worker thread, not on the caller's thread.
	 */
	private void performMotionDetectionActionInternal(
			final String operationString,
			final OnMotionDetectionListener onMotionDetectionListener) {

		new Thread() {
			@Override
			public void run() {

				try {
					List<String> retList = performActionBySocket(
							operationString, 1000 * 15);
					Loger.d("------>ret =" + retList);
					if (retList != null && retList.size() > 0) {

						onMotionDetectionListener.onMotionDetection(listToMap(retList));
					} else {
						onMotionDetectionListener.onMotionDetection(null);
					}
				} catch (Exception e) {
					onMotionDetectionListener.onMotionDetection(null);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void performMotionDetectionSwitchActionInternal(
			final String operationString,
			final OnMotionDetectionSwitchListener onMotionDetectionSwitchListener) {

		new Thread() {
			@Override
			public void run() {

				try {
					// Uses plain performAction rather than the socket variant; an empty map or any
					// exception gives -1.
					List<String> retList = performAction(operationString);
					Map<String, String> resultMap = listToMap(retList);

					Loger.d("------>ret =" + retList);
					if (resultMap != null && resultMap.size() > 0) {
						onMotionDetectionSwitchListener
								.onMotionDetection(parseMotionDetection(resultMap));
					} else {
						onMotionDetectionSwitchListener.onMotionDetection(-1);
					}
				} catch (Exception e) {
					onMotionDetectionSwitchListener.onMotionDetection(-1);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * ALPHA replies are read from MotionDetectionEnable, APPRO and NIPCA replies from enable. "1"
	 * or "yes" means on and "0" or "no" means off. Anything else, including a missing key or
	 * another camera type, stays MD_UNKNOW.
	 */
	private int parseMotionDetection(Map<String, String> resultMap) {
		int mode = MD_UNKNOW;
		// parse retList
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			if ("1".equals(resultMap.get("MotionDetectionEnable"))
					|| "yes".equals(resultMap.get("MotionDetectionEnable"))) {
				mode = MD_ON;
			} else if ("0".equals(resultMap.get("MotionDetectionEnable"))
					|| "no".equals(resultMap.get("MotionDetectionEnable"))) {
				mode = MD_OFF;
			}
		} else if (mDevice.get_camera_type() == CameraType.APPRO) {
			if ("1".equals(resultMap.get("enable"))
					|| "yes".equals(resultMap.get("enable"))) {
				mode = MD_ON;
			} else if ("0".equals(resultMap.get("enable"))
					|| "no".equals(resultMap.get("enable"))) {
				mode = MD_OFF;
			}
		} else if (mDevice.get_camera_type() == CameraType.NIPCA) {
			if ("1".equals(resultMap.get("enable"))
					|| "yes".equals(resultMap.get("enable"))) {
				mode = MD_ON;
			} else if ("0".equals(resultMap.get("enable"))
					|| "no".equals(resultMap.get("enable"))) {
				mode = MD_OFF;
			}
		}
		return mode;
	}

	/**
	 * parse motion detection mask
	 * 
	 * @param ret
	 * @return the mask length when all blocks are 0, 0 when at least one
	 *         block is not 0, -1 when the value can't be parsed
	 */
	private int parseMotionDetectionMask(String ret) {
		// Only the text after the first '=' is checked; "mbmask=" has no characters after '=', so
		// it returns 0 as well.
		if (ret != null && !ret.trim().equals("") && ret.contains("=")) {

			String mode = ret.substring(ret.indexOf("=") + 1);

			for (int i = 0; i < mode.length(); i++) {
				if (mode.charAt(i) != '0') {
					return 0;
				}
			}
			return mode.length();
		}
		return -1;
	}

	/**
	 * Receives the parsed reply map, or null when the read failed or came back empty.
	 */
	public interface OnMotionDetectionListener {
		public void onMotionDetection(Map<String, String> result);
	}

	/**
	 * Receives MD_ON, MD_OFF or MD_UNKNOW, on a worker thread except for the early mask failure in
	 * setMotionDetection.
	 */
	public interface OnMotionDetectionSwitchListener {
		public void onMotionDetection(int value);
	}
}
