/*
 * Reads and sets the device display mode through CGI requests and derives a mount type from the
 * display-mode info reply. Each public call starts its own thread, which runs the request, parses
 * the reply and calls the listener from that thread. Both parsers split the reply lines into a
 * key/value map and look up the "mode" key. parseViewMode maps it to a VM_ code, while
 * parseMountType reduces it to wall or desktop.
 */
package com.drarano.mydlinkbase.controller;

import java.util.HashMap;
import java.util.List;

public class ViewModeController extends BaseController{

	private static final String GET_VIEW_MODE_INFO_CGI = "/config/displaymode_info.cgi";
	private static final String GET_CURR_VIEW_MODE_CGI = "/config/displaymode.cgi";
	private static final String SET_VIEW_MODE_CGI = "/config/displaymode.cgi?mode=";
	/**
	 * The VM_ codes that setCurrentViewMode and parseViewMode handle pair one-to-one with the
	 * VM_STR_ names below.
	 */
	public static final int VM_UNKNOW = -1, VM_NOT_SUPPORT = 10, VM_1O = 1, VM_1R = 2, VM_2P = 3, VM_1O3R = 4, VM_4R = 5, VM_1P2R = 6;
	private static final String VM_STR_1O = "1O", VM_STR_1R = "1R", VM_STR_2P = "2P", VM_STR_1O3R = "1O3R", VM_STR_4R = "4R", VM_STR_1P2R = "1P2R";
	public static final int MOUNTTYPE_WALL = 1, MOUNTTYPE_DESKTOP = 2;

	private static ViewModeController mInstance;
	private ViewModeController(){}
	public static ViewModeController getInstance(){
		if(mInstance == null) mInstance = new ViewModeController();
		return mInstance;
	}
		
	/**
	 * 
	 * @param viewMode one of the VM_ constants
	 * @param viewModeListener receives the resulting view mode
	 */
	public void setCurrentViewMode(int viewMode, final OnViewModeListener viewModeListener){
		String commandStr = null;
		switch(viewMode){
		case VM_1O: commandStr = SET_VIEW_MODE_CGI + VM_STR_1O; break;
		case VM_1R: commandStr = SET_VIEW_MODE_CGI + VM_STR_1R; break;
		case VM_2P: commandStr = SET_VIEW_MODE_CGI + VM_STR_2P; break;
		case VM_1O3R: commandStr = SET_VIEW_MODE_CGI + VM_STR_1O3R; break;
		case VM_4R: commandStr = SET_VIEW_MODE_CGI + VM_STR_4R; break;
		case VM_1P2R: commandStr = SET_VIEW_MODE_CGI + VM_STR_1P2R; break;
		default: break;
		}
		
		// The listener receives the mode parsed from the set request's own reply, so it reflects
		// what the device sends back.
		performViewModeActionInternal(commandStr, viewModeListener);	
	}
	
	public void getCurrentViewMode(final OnViewModeListener viewModeListener){
		performViewModeActionInternal(GET_CURR_VIEW_MODE_CGI, viewModeListener);
	}
	
	private void performViewModeActionInternal(final String commandStr, final OnViewModeListener viewModeListener){
		new Thread(){
			@Override
			public void run() {
				try {
					List<String> retList = performAction(commandStr);
					// A null or empty reply reaches parseViewMode and is reported as VM_UNKNOW.
					viewModeListener.onViewMode(parseViewMode(retList));
				} catch (Exception e) {
					viewModeListener.onViewMode(VM_UNKNOW);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Each line is split on every '='. For example, "mode=1O3R" gives key "mode" and value "1O3R",
	 * which maps to VM_1O3R. "mode" alone gives an empty value, and "a=b=c" keeps only "b". A
	 * later line with the same key overwrites an earlier one, and the comparison is exact and
	 * case-sensitive.
	 */
	private int parseViewMode(List<String> ret){
		if(ret == null || ret.size() == 0){
			return VM_UNKNOW;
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
		String viewMode = parameterMap.get("mode");
		if (VM_STR_1O.equals(viewMode)) {
			return VM_1O;
		} else if (VM_STR_1R.equals(viewMode)) {
			return VM_1R;
		} else if (VM_STR_2P.equals(viewMode)) {
			return VM_2P;
		} else if (VM_STR_1O3R.equals(viewMode)) {
			return VM_1O3R;
		} else if (VM_STR_4R.equals(viewMode)) {
			return VM_4R;
		} else if (VM_STR_1P2R.equals(viewMode)) {
			return VM_1P2R;
		} else {
			return VM_UNKNOW;
		}
	}
	
	/**
	 * Failures fall back to MOUNTTYPE_DESKTOP rather than to an unknown code.
	 */
	public void getCurrentMountType(final OnMountTypeListener mountTypeListener){
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> retList = performAction(GET_VIEW_MODE_INFO_CGI);
					mountTypeListener.onMountType(parseMountType(retList));
				} catch (Exception e) {
					mountTypeListener.onMountType(MOUNTTYPE_DESKTOP);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private int parseMountType(List<String> ret){
		// An empty or null reply also means desktop.
		if(ret == null || ret.size() == 0){
			return MOUNTTYPE_DESKTOP;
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
		String viewMode = parameterMap.get("mode");
		// Any mode containing "1P2R" means a wall mount, and every other mode means desktop. For
		// example, "1P2R" gives MOUNTTYPE_WALL and "4R" gives MOUNTTYPE_DESKTOP.
		return viewMode.contains(VM_STR_1P2R) ? MOUNTTYPE_WALL : MOUNTTYPE_DESKTOP;
	}
	
	
	
	public interface OnViewModeListener{
		public void onViewMode(int viewMode);
	}
	
	public interface OnMountTypeListener{
		public void onMountType(int mountType);
	}

	
}
