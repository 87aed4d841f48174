/*
 * Reads and sets a camera's day/night mode over CGI, using /daynight.cgi parameters for ALPHA
 * cameras and /config/icr.cgi for all others. Both the setter and the getter go through
 * performNightModeActionInternal. That helper issues the request on a new thread, parses the first
 * reply line into a NIGHT_MODE_* constant and passes it to the listener on that thread. A failed
 * or empty request is retried once, governed by the shared isFirstUpdate flag.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.Loger;

import java.util.List;

public class NightModeController extends BaseController {

	private static final String GET_NIGHT_MODE_CGI = "/config/icr.cgi";
	private static final String GET_NIGHT_MODE_CGI_ALPHA = "/daynight.cgi";
	public static final int NIGHT_MODE_UNKNOW = -1;
	public static final int NIGHT_MODE_ON = 1;
	public static final int NIGHT_MODE_OFF = 2;
	public static final int NIGHT_MODE_AUTO = 3;
	public static final int NIGHT_MODE_NOT_SUPPORT = 10;
	private static final String SET_NIGHT_MODE_ON_CGI = "/config/icr.cgi?mode=night";
	private static final String SET_NIGHT_MODE_OFF_CGI = "/config/icr.cgi?mode=day";
	private static final String SET_NIGHT_MODE_AUTO_CGI = "/config/icr.cgi?mode=auto";
	/**
	 * The ALPHA DayNightMode codes 3, 2 and 0 match the values that parseNightMode maps to on, off
	 * and auto.
	 */
	private static final String SET_NIGHT_MODE_ON_CGI_ALPHA = "/daynight.cgi?DayNightMode=3&ConfigReboot=no";
	private static final String SET_NIGHT_MODE_OFF_CGI_ALPHA = "/daynight.cgi?DayNightMode=2&ConfigReboot=no";
	private static final String SET_NIGHT_MODE_AUTO_CGI_ALPHA = "/daynight.cgi?DayNightMode=0&ConfigReboot=no";

	private static NightModeController mInstance = null;

	/**
	 * True when a failed request may be retried; cleared before the retry and set again after any
	 * successful parse, and shared by every request made through the single instance.
	 */
	private boolean isFirstUpdate = true;

	private NightModeController() {

	}

	public static NightModeController getInstance() {
		if (mInstance == null) {
			mInstance = new NightModeController();
		}
		return mInstance;
	}

	/**
	 * change night mode
	 * 
	 * @param nightMode
	 * @param onNMListener
	 */
	public void changeNightMode(int nightMode,
			final OnNightModeListener onNMListener) {

		String operationString = null;

		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			switch (nightMode) {
			case NIGHT_MODE_ON:
				operationString = SET_NIGHT_MODE_ON_CGI_ALPHA;
				break;
			case NIGHT_MODE_OFF:
				operationString = SET_NIGHT_MODE_OFF_CGI_ALPHA;
				break;
			case NIGHT_MODE_AUTO:
				operationString = SET_NIGHT_MODE_AUTO_CGI_ALPHA;
				break;
			default:
				break;
			}
		} else {
			switch (nightMode) {
			case NIGHT_MODE_ON:
				operationString = SET_NIGHT_MODE_ON_CGI;
				break;
			case NIGHT_MODE_OFF:
				operationString = SET_NIGHT_MODE_OFF_CGI;
				break;
			case NIGHT_MODE_AUTO:
				operationString = SET_NIGHT_MODE_AUTO_CGI;
				break;
			default:
				break;
			}
		}

		// The set command's reply is parsed like a read, so the listener receives the mode the
		// camera reports back.
		performNightModeActionInternal(operationString, onNMListener);
	}

	/**
	 * get night mode and pass it to the listener
	 * 
	 * @param onNMListener
	 */
	public void getNightMode(final OnNightModeListener onNMListener) {
		String operationString = GET_NIGHT_MODE_CGI;
		if (mDevice.get_camera_type() == CameraType.ALPHA) {
			operationString = GET_NIGHT_MODE_CGI_ALPHA;
		}

		performNightModeActionInternal(operationString, onNMListener);
	}

	private void performNightModeActionInternal(final String commandStr,
			final OnNightModeListener onNMListener) {
		new Thread() {
			@Override
			public void run() {
				try {
					doAction();
				} catch (Exception e) {
					e.printStackTrace();
					// Only a failure while the flag is set gets one retry, and if that retry also
					// fails the listener gets NIGHT_MODE_UNKNOW.
					if (isFirstUpdate) {
						isFirstUpdate = false;
						try {
							doAction();
						} catch (Exception e1) {
							onNMListener
									.onNightMode(NightModeController.NIGHT_MODE_UNKNOW);
							e1.printStackTrace();
						}
					}
				}
			}

			private void doAction() throws Exception {
				List<String> retList = performAction(commandStr);
				Loger.d("------>ret =" + retList);
				// parse retList
				if (retList != null && retList.size() > 0) {
					onNMListener.onNightMode(parseNightMode(retList.get(0)));
					isFirstUpdate = true;
				} else {
					// Throwing on an empty reply sends it through the same retry path as a network
					// error.
					throw new Exception("performNightModeActionInternal no data");
				}
			}

		}.start();
	}

	/**
	 * Reads the value after the first '='; numeric and word forms both map, so "x=2" or "x=day"
	 * gives NIGHT_MODE_OFF and "x=0" gives NIGHT_MODE_AUTO. Blank input, a missing '=' or an
	 * unrecognized value gives NIGHT_MODE_UNKNOW, and matching is case-sensitive.
	 */
	private int parseNightMode(String ret) {
		int nightMode = NightModeController.NIGHT_MODE_UNKNOW;
		// parse night mode from command result if command success
		if (ret != null && !ret.trim().equals("") && ret.contains("=")) {
			String mode = ret.substring(ret.indexOf("=") + 1);
			if (mode.equals("0") || mode.equals("auto")) {
				// camera auto mode
				nightMode = NightModeController.NIGHT_MODE_AUTO;
			} else if (mode.equals("2") || mode.equals("off")
					|| mode.equals("day")) {
				// camera off mode
				nightMode = NightModeController.NIGHT_MODE_OFF;
			} else if (mode.equals("3") || mode.equals("on")
					|| mode.equals("night")) {
				// camera on mode
				nightMode = NightModeController.NIGHT_MODE_ON;
			}
		}
		return nightMode;
	}
	
	public interface OnNightModeListener {
		public void onNightMode(int mode);
	}
}
