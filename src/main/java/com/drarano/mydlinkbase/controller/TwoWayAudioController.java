/*
 * Reads the speaker configuration on a background thread and reports the two-way audio state to
 * the listener as a TWA_ code.
 */
package com.drarano.mydlinkbase.controller;

import java.util.List;

public class TwoWayAudioController extends BaseController {
	private static final String GET_SPEAKER_INFO = "/config/speaker.cgi";
	public static final int TWA_UNKNOW = -1, TWA_NOT_SUPPORT = 10, TWA_OK = 1, TWA_OFF = 2;
	
	private static TwoWayAudioController mInstance;
	private TwoWayAudioController(){}
	public static TwoWayAudioController getInstance(){
		if(mInstance == null) mInstance = new TwoWayAudioController();
		return mInstance;
	}
		
	public void getTwoWayAudio(OnTwoWayAudioListener onTwoWayAudioListener){
		performTwoWayAudioActionInternal(GET_SPEAKER_INFO, onTwoWayAudioListener);		
	}
	
	private void performTwoWayAudioActionInternal(final String commandStr, final OnTwoWayAudioListener onTwoWayAudioListener){
		new Thread(){
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					if(retList != null && retList.size() > 0){
						onTwoWayAudioListener.onTwoWayAudio(parseTwoWayAudio(retList));
					} 
				} catch (Exception e) {
					// Any exception from the request is reported as TWA_UNKNOW.
					onTwoWayAudioListener.onTwoWayAudio(TWA_UNKNOW);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Lines are scanned in order and the first one containing "enable=yes" or "enable=no" decides
	 * the result. For example, ["speaker=1", "enable=no"] gives TWA_OFF. The check is a substring
	 * match, and when no line matches the result is TWA_UNKNOW.
	 */
	private int parseTwoWayAudio(List<String> retList){
		if(retList == null || retList.size() <= 0){
			return TWA_UNKNOW;
		}
		for(int i=0; i<retList.size(); i++){
			if(retList.get(i).contains("enable=yes")){
				return TWA_OK;
			}else if(retList.get(i).contains("enable=no"))
				return TWA_OFF;
		}
		return TWA_UNKNOW;
	}
	
	public interface OnTwoWayAudioListener{
		public void onTwoWayAudio(int mode);
	}
	
}
