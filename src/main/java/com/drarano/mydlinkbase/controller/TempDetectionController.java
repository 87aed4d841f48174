/*
 * Sends thermal-detection CGI commands to the device on background threads and hands results to
 * listener callbacks. The switch methods turn a reply line into TD_ON, TD_OFF or TD_UNKNOW with
 * parseTempDetection, while getTempDetection passes back the raw reply lines. One lazily created
 * instance is shared by all callers. Listeners are always invoked on the worker thread, never on
 * the caller's thread.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.entity.DeviceProvider;

import java.util.List;

public class TempDetectionController extends BaseController {
	private static final String SET_TEMP_DETECTION_ON = "/config/thermal_detection.cgi?enable=yes&high_detect=on&low_detect=on";
	/**
	 * Turning detection off keeps enable=yes and switches off only high and low detection, also
	 * sending fixed thresholds and the unit c.
	 */
	private static final String SET_TEMP_DETECTION_OFF = "/config/thermal_detection.cgi?enable=yes&high_detect=off&low_detect=off&high_threshold=-38&low_threshold=-13&unit=c";
	private static final String GET_TEMP_DETECTION_CGI = "/config/thermal_detection.cgi";
	/**
	 * State codes delivered to OnTempDetectionSwitchListener.
	 */
	public static final int TD_UNKNOW = -1, TD_OFF = 0, TD_ON = 1;
	
	private static TempDetectionController mInstance;
	private TempDetectionController(){}
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static TempDetectionController getInstance(){
		if(mInstance == null) mInstance = new TempDetectionController();
		return mInstance;
	}
	
	/**
	 * 
	 * @param mode on/off
	 * @param onTempDetectionSwitchListener receives the resulting detection state
	 */
	public void setTempDetectionSwitch(boolean mode, OnTempDetectionSwitchListener onTempDetectionSwitchListener){
		String operationString = null;
		if(mode){
			operationString = SET_TEMP_DETECTION_ON;
		} else {
			operationString = SET_TEMP_DETECTION_OFF;
		}
		// Returns at once; the listener is called later from the worker thread.
		performTempDetectionSwitchActionInternal(operationString, onTempDetectionSwitchListener);
	}
	
	public void getTempDetectionSwitch(OnTempDetectionSwitchListener onTempDetectionSwitchListener){
		DeviceProvider.getInstance().getCurrentDevice();
		performTempDetectionSwitchActionInternal(SET_TEMP_DETECTION_ON, onTempDetectionSwitchListener);
	}
	
	public void getTempDetection(OnTempDetectionListener onTempDetectionListener){
		DeviceProvider.getInstance().getCurrentDevice();
		performTempDetectionActionInternal(SET_TEMP_DETECTION_ON, onTempDetectionListener);
	}
	
	/**
	 * The listener gets the full list of reply lines, or null when the reply is null or empty or
	 * the request throws.
	 */
	private void performTempDetectionActionInternal(final String commandStr, final OnTempDetectionListener onTempDetectionListener){
		new Thread(){
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					if(retList != null && retList.size() > 0){
						onTempDetectionListener.onTempDetection(retList);
					} else {
						onTempDetectionListener.onTempDetection(null);
					}
				} catch (Exception e) {
					onTempDetectionListener.onTempDetection(null);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void performTempDetectionSwitchActionInternal(final String commandStr, final OnTempDetectionSwitchListener onTempDetectionSwitchListener){
		new Thread(){
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					if(retList != null && retList.size() > 0){
						// The state is read from the second reply line (index 1).
						onTempDetectionSwitchListener.onTempDetection(parseTempDetection(retList.get(1)));
					} else {
						onTempDetectionSwitchListener.onTempDetection(TD_UNKNOW);
					}
				} catch (Exception e) {
					// On any exception, the same command is retried through performActionBySocket
					// with 15000 as its second argument, and the state is then read from the first
					// line rather than the second.
					List<String> retList = performActionBySocket(commandStr, 15000);
					if(retList != null && retList.size() > 0){
						onTempDetectionSwitchListener.onTempDetection(parseTempDetection(retList.get(0)));
					} else {
						onTempDetectionSwitchListener.onTempDetection(TD_UNKNOW);
					}
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Only the text after the first '=' counts, and it is not trimmed. For example,
	 * "high_detect=on" gives "on" and so TD_ON, "x=0" gives TD_OFF, "x= on" or "a=b=on" gives
	 * TD_UNKNOW, and a line with no '=' returns TD_UNKNOW at once.
	 */
	private int parseTempDetection(String ret){
		int result = TD_UNKNOW;
		if(ret == null || ret.trim().equals("") || !ret.contains("=")){
			return result;
		}
		String mode = ret.substring(ret.indexOf("=") + 1);
		if(mode.equals("1") || mode.equalsIgnoreCase("on")){
			result = TD_ON;
		} else if(mode.equals("0") || mode.equalsIgnoreCase("off")){
			result = TD_OFF;
		} 
		return result;
	}
	
	public interface OnTempDetectionSwitchListener{
		public void onTempDetection(int mode);
	}
	public interface OnTempDetectionListener{
		public void onTempDetection(List<String> data);
	}

}
