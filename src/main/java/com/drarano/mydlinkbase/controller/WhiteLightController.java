/*
 * Turns the device's white light on, off or to auto through light_ctrl.cgi and reports the light
 * state as a WLED_ code. Each request runs on a new thread, whose reply lines are parsed into an
 * action/mode map by parseWhiteLight before the listener is called from that thread.
 */
package com.drarano.mydlinkbase.controller;

import java.util.HashMap;
import java.util.List;

public class WhiteLightController extends BaseController {
	/**
	 * The three set commands send the action/mode pairs on+active, off+none and on+auto, which
	 * parseWhiteLight reads back as WLED_ON, WLED_OFF and WLED_AUTO.
	 */
	private static final String SET_WHITE_LIGHT_ON = "/config/light_ctrl.cgi?action=on&mode=active";
	private static final String SET_WHITE_LIGHT_OFF = "/config/light_ctrl.cgi?action=off&mode=none";
	private static final String SET_WHITE_LIGHT_AUTO = "/config/light_ctrl.cgi?action=on&mode=auto";
	private static final String GET_WHITE_LIGHT_INFO = "/config/light_ctrl.cgi";
	public static final int WLED_UNKNOW = -1, WLED_NOT_SUPPORT = 10, WLED_ON = 1, WLED_OFF = 2, WLED_AUTO = 3;
	
	
	private static WhiteLightController mInstance;
	private WhiteLightController(){}
	public static WhiteLightController getInstance(){
		if(mInstance == null) mInstance = new WhiteLightController();
		return mInstance;
	}
	
	/**
	 * 
	 * @param onWLListener receives the current white light state
	 */
	
	public void getWhiteLight(OnWhiteLightListener onWLListener){
		performWhiteLightActionInternal(GET_WHITE_LIGHT_INFO, onWLListener);		
	}
	
	public void changeWhiteLight(int whiteLight, OnWhiteLightListener onWLListener){
		String commandStr = null;
		switch(whiteLight){
		case WLED_ON: commandStr = SET_WHITE_LIGHT_ON; break;
		case WLED_OFF: commandStr = SET_WHITE_LIGHT_OFF; break;
		case WLED_AUTO: commandStr = SET_WHITE_LIGHT_AUTO; break;
		}
		// The listener receives the state parsed from the reply to this set request.
		performWhiteLightActionInternal(commandStr, onWLListener);
	}
	
	private void performWhiteLightActionInternal(final String commandStr, final OnWhiteLightListener onWLListener){
		new Thread(){
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					if(retList != null && retList.size() > 0){
						onWLListener.onWhiteLight(parseWhiteLight(retList));
					} 
				} catch (Exception e) {
					// Any exception from the request is reported as WLED_UNKNOW.
					onWLListener.onWhiteLight(WLED_UNKNOW);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private int parseWhiteLight(List<String> ret){
		if(ret == null || ret.size() == 0){
			return WLED_UNKNOW;
		}
		HashMap<String,String> parameterMap = new HashMap<String,String>();
		for(int i=0; i < ret.size(); i++){
			String[] keyAndValue = ret.get(i).split("=");
			String key = keyAndValue[0];
			String value = "";
			if(keyAndValue.length >= 2){
				value = keyAndValue[1];
			}
			parameterMap.put(key, value);
		}
		// The branch order matters. action=on with any mode other than none or auto, including no
		// mode line at all, gives ON. action=on with mode=auto gives AUTO. action=on with
		// mode=none falls through to OFF, as does action=off with any mode, or a missing action
		// with mode=none. Anything else gives UNKNOW.
		if(("on".equals(parameterMap.get("action"))) && (!"none".equals(parameterMap.get("mode"))) && (!"auto".equals(parameterMap.get("mode")))){
			return WLED_ON;
		} else if(("on".equals(parameterMap.get("action"))) && ("auto".equals(parameterMap.get("mode")))){
			return WLED_AUTO;
		} else if(("off".equals(parameterMap.get("action"))) || ("none".equals(parameterMap.get("mode")))) {
	        return WLED_OFF;
		} else {
		    return WLED_UNKNOW;
		}
	}
	
	/**
	 * Called on the worker thread with one of the WLED_ codes.
	 */
	public interface OnWhiteLightListener{
		public void onWhiteLight(int whiteLight);
	}
	
	
}
