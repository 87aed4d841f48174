package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.util.List;

/**
 * Singleton that reads or sets the sound detection switch. The CGI it calls depends on the current
 * device's camera type.
 */
public class SoundDetectionController extends BaseController{
	
	private static SoundDetectionController mInstance;
	
	private SoundDetectionController(){}

	
	/**
	 * Get instance of SoundDetectionController
	 */
	public static SoundDetectionController getInstance() {
		if (mInstance == null) {
			mInstance = new SoundDetectionController();
		}
		return mInstance;
	}
	
	/**
	 * The CGI of setting sound detection switch.
	 */
	private static final String SET_SOUND_DETECTION_ON = "/sdbdetection.cgi?SoundDetectionEnable=1&ConfigReboot=no";
	private static final String SET_SOUND_DETECTION_OFF = "/sdbdetection.cgi?SoundDetectionEnable=0&ConfigReboot=no";


	/**
	 * The CGI of setting sound detection switch.
	 */
	private static final String SET_SOUND_DETECTION_ON2 = "/config/audio_detection.cgi?enable=yes";
	private static final String SET_SOUND_DETECTION_OFF2 = "/config/audio_detection.cgi?enable=no";
	/**
	 * The CGI of getting sound detection.
	 */
	private static final String GET_SOUND_DETECTION_CGI = "/sdbdetection.cgi"; 

	/**
	 * The CGI of getting sound detection.
	 */
	private static final String GET_SOUND_DETECTION_CGI2 = "/config/audio_detection.cgi";
	/**
	 * Use this to notify to {@link OnSoundDetectionSwitchListener}
	 * , when the sound detection is on .
	 */
	public static final int SD_ON = 1;

	/**
	 * Use this to notify to {@link OnSoundDetectionSwitchListener}
	 * , when the sound detection is off.
	 */
	public static final int SD_OFF = 0;
	
	/**
	 * Use this to notify to {@link OnSoundDetectionSwitchListener}
	 * , when the sound detection is unknow.
	 */
	public static final int SD_UNKNOW = -1;

	/**
	 * When the sound detection switch action (setSoundDetectionSwitch or getSoundDetectionSwitch) is done,
	 * it'll be passed the sound detection result.
	 */
	public interface OnSoundDetectionSwitchListener {

		/**
		 * Callback method when the sound detection action is done.
		 * @param isSwitchOn	SD_ON if the sound detection is on.<br/>
		 * 						SD_OFF if the sound detection is off.<br/>
		 * 						SD_UNKNOW if the result is unknow.
		 */
		public void onSoundDetection(int isSwitchOn);

	}

	/**
	 * When the sound detection action (getSoundDetection) is done,
	 * it'll be passed the sound detection result.
	 */
	public interface OnSoundDetectionListener {

		/**
		 * Callback method when the sound detection action is done.
		 * @param values	the response lines, or null if the request failed or returned nothing.
		 */
		public void onSoundDetection( List<String> values );

	}

	/**
	 * Set the sound detection switch. It'll notify to the 
	 * {@link OnSoundDetectionSwitchListener} when the action is done.
	 * 
	 * @param mode	True to turn on the switch, false to turn off the switch
	 * @param onSoundDetectionSwitchListener
	 */
	public void setSoundDetectionSwitch( boolean mode, OnSoundDetectionSwitchListener onSoundDetectionSwitchListener ){
		// Only ALPHA cameras use the sdbdetection.cgi endpoints; every other type uses
		// audio_detection.cgi. The OFF command is the default, and mode only swaps it for the
		// matching ON command.
		AdvancedDevice mdevice = DeviceProvider.getInstance().getCurrentDevice();
		
		String operationString;
		if(mdevice.get_camera_type() == CameraType.ALPHA){
			operationString = SET_SOUND_DETECTION_OFF;
		}else{
			operationString = SET_SOUND_DETECTION_OFF2;
		}
		
		if (mode) {
			if(mdevice.get_camera_type() == CameraType.ALPHA){
				operationString = SET_SOUND_DETECTION_ON;
			}else{
				operationString = SET_SOUND_DETECTION_ON2;
			}
		}
		
		performSoundDetectionSwitchActionInternal(operationString, onSoundDetectionSwitchListener);
	}
	
	/**
	 * Get the sound detection switch status. It'll notify to the {@link OnSoundDetectionSwitchListener} 
	 * when the action is done.
	 * 
	 * @param onSoundDetectionSwitchListener
	 */
	public void getSoundDetectionSwitch( OnSoundDetectionSwitchListener onSoundDetectionSwitchListener ){
		AdvancedDevice mdevice = DeviceProvider.getInstance().getCurrentDevice();
		
		if(mdevice.get_camera_type() == CameraType.ALPHA){
			performSoundDetectionSwitchActionInternal(
					GET_SOUND_DETECTION_CGI, onSoundDetectionSwitchListener);
		}else{
			performSoundDetectionSwitchActionInternal(GET_SOUND_DETECTION_CGI2, onSoundDetectionSwitchListener);
		}
	}

	/**
	 * Get the sound detection status. It'll notify to the {@link OnSoundDetectionListener} 
	 * when the action is done.
	 * 
	 * @param onSoundDetectionListener
	 */
	public void getSoundDetection( OnSoundDetectionListener onSoundDetectionListener ){
		AdvancedDevice mdevice = DeviceProvider.getInstance().getCurrentDevice();
		
		if(mdevice.get_camera_type() == CameraType.ALPHA){
			performSoundDetectionActionInternal(
					GET_SOUND_DETECTION_CGI, onSoundDetectionListener);
		}else{
			performSoundDetectionActionInternal(GET_SOUND_DETECTION_CGI2, onSoundDetectionListener);
		}
	}

	/**
	 * The listener is called exactly once, with null when the response is empty or the request
	 * throws.
	 */
	private void performSoundDetectionActionInternal(final String commandStr,
			final OnSoundDetectionListener onSoundDetectionListener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					if (retList != null && retList.size() > 0){
							onSoundDetectionListener.onSoundDetection( retList );
					}else{
						onSoundDetectionListener.onSoundDetection( null	);
					}
				} catch (Exception e) {
					onSoundDetectionListener.onSoundDetection( null	);
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Only the first response line is parsed. An empty response reports SD_UNKNOW without the
	 * socket retry.
	 */
	private void performSoundDetectionSwitchActionInternal(final String commandStr,
			final OnSoundDetectionSwitchListener onSoundDetectionSwitchListener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					if (retList != null && retList.size() > 0){
							onSoundDetectionSwitchListener
								.onSoundDetection( parseSoundDetection(retList.get(0)) );
					}else{
						onSoundDetectionSwitchListener.onSoundDetection( SD_UNKNOW );
					}
				} catch (Exception e) {
					/*****************************************************
					 *  Retry over a socket when the HTTP request fails
					 ****************************************************/
					List<String> retList = performActionBySocket(commandStr, 15000);
					if (retList != null && retList.size() > 0){
							onSoundDetectionSwitchListener
								.onSoundDetection( parseSoundDetection(retList.get(0)) );
					}else{
						onSoundDetectionSwitchListener.onSoundDetection( SD_UNKNOW );
					}
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	
	/**
	 * Takes everything after the first "=" and does not trim it. "SoundDetectionEnable=1" and
	 * "enable=yes" give SD_ON, "enable=no" gives SD_OFF, and "enable= yes" or "a=b=1" give
	 * SD_UNKNOW.
	 */
	private int parseSoundDetection( String ret ){
		int i = SD_UNKNOW;
		if( ret!=null && !ret.trim().equals("") && ret.contains("=") ){
			String mode = ret.substring(ret.indexOf("=") + 1);
			if (mode.equals("1") || mode.equalsIgnoreCase("yes") ) {
				i = SD_ON;
			}else if (mode.equals("0") || mode.equalsIgnoreCase("no") ){
				i = SD_OFF;
			}
		}
		return i;
	}
	
	
}
