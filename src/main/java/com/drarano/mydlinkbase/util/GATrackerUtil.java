/*
 * Wraps one shared Google Analytics tracker, obtained when the class loads, behind static helpers
 * that log each call through Loger and then forward it. start opens a session under WebPropertyID,
 * stop ends it, and the trackPageView and trackEvent methods record page views and UI events in
 * whatever session is open. The constants supply the custom-variable names and values, page paths,
 * and event category, action and label strings that callers pass in. The three-argument
 * trackPageView sets numbered custom variables from a map before it records the page.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Iterator;
import java.util.Map;

public class GATrackerUtil {
	/**
	 * Every session is opened under this property id, since start passes it to startNewSession.
	 */
	public static final String WebPropertyID = "UA-XXXXXXXX-X";

	// Custom Variables
	public static final String CustomVarName1_FullScreen = "Device_type";
	public static final String CustomVarName2_FullScreen = "Model";
	public static final String CustomVarName3_FullScreen = "mydlink_no";

	/**
	 * These are the device-type values callers can store under the Device_type name; the
	 * FullScreen, QuadView and LiveView sets hold identical strings but are separate constants, so
	 * editing one set does not change the others.
	 */
	public static final String CustomVarValue1_FullScreen = "Camera";
	public static final String CustomVarValue2_FullScreen = "Router";
	public static final String CustomVarValue3_FullScreen = "NVR";
	public static final String CustomVarValue4_FullScreen = "NAS";

	public static final String CustomVarName1_QuadView = "Device_type";
	public static final String CustomVarName2_QuadView = "Model";
	public static final String CustomVarName3_QuadView = "mydlink_no";

	public static final String CustomVarValue1_QuadView = "Camera";
	public static final String CustomVarValue2_QuadView = "Router";
	public static final String CustomVarValue3_QuadView = "NVR";
	public static final String CustomVarValue4_QuadView = "NAS";

	public static final String CustomVarName1_LiveView = "Device_type";
	public static final String CustomVarName2_LiveView = "Model";
	public static final String CustomVarName3_LiveView = "mydlink_no";

	public static final String CustomVarValue1_LiveView = "Camera";
	public static final String CustomVarValue2_LiveView = "Router";
	public static final String CustomVarValue3_LiveView = "NVR";
	public static final String CustomVarValue4_LiveView = "NAS";

	// PageView
	public static final String PageView_CameraSettings = "/cameraSettings";
	public static final String PageView_DeviceList = "/deviceList";
	public static final String PageView_FullScreen = "/fullScreen";
	public static final String PageView_Help = "/help";
	public static final String PageView_LiveView = "/liveView";
	public static final String PageView_NewsList = "/newsList";
	public static final String PageView_Playback = "/playback";
	public static final String PageView_QuadView = "/quadView";
	public static final String PageView_RouterSettings = "/routerSettings";
	public static final String PageView_RouterStatus = "/routerStatus";
	public static final String PageView_SetupWizard = "/setupWizard";

	// Event
	public static final String EVENT_CATEGORY_UI = "ui_action";
	/**
	 * These actions go with EVENT_CATEGORY_UI in trackEvent, and the labels below tell the ptz,
	 * eptz and two-way audio cases apart.
	 */
	public static final String EVENT_ACTION_SLIDE_SURFACEVIEW = "slide_surfaceview_ptz";
	public static final String EVENT_ACTION_SCALE_SURFACEVIEW = "scale_surfaceview";
	public static final String EVENT_ACTION_CLICK_ARROWONSURFACEVIEW = "click_arrowonsurfaceview_ptz";
	public static final String EVENT_ACTION_CLICK_TWOWAYBTN = "click_twowaybtn";

	public static final String EVENT_LABEL_PTZ = "ptz";
	public static final String EVENT_LABEL_EPTZ = "eptz";
	public static final String EVENT_LABEL_TWOWAYAUDIO = "twoWayAudio";

	/**
	 * getInstance returns this object, but every member is static, so callers can equally use the
	 * class directly.
	 */
	private static final GATrackerUtil INSTANCE = new GATrackerUtil();

	public static GATrackerUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Shared by every static method here; start and stop open and close the session that the
	 * tracking calls report into.
	 */
	private static GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
 
	public static void start(Context c) {
		Loger.d("start new session");
		// The 5 is the tracker's dispatch period, passed together with the property id and the
		// caller's Context.
		tracker.startNewSession(WebPropertyID, 5 , c);
	}

	public static void stop() {
		Loger.d("stopSession");
		tracker.stopSession();
	}
	

	/*
	 * track page view.
	 * */
	public static void trackPageView(String pageView) {
		Loger.d("trackPageView pageView = " + pageView);
		tracker.trackPageView(pageView);
	}


	/*
	 * track page view.
	 * */	
	public static void trackPageView(String pageView, Map<String, String> customVar, int sessionLevel) {
		Loger.d("trackPageView pageView = " + pageView);
		// Custom-variable slots are numbered from 1 in the map's iteration order, so the Map type
		// decides the slots: a LinkedHashMap holding Device_type then Model puts Device_type in
		// slot 1 and Model in slot 2, while a HashMap gives no fixed order. A null map, key or
		// value throws NullPointerException before any page is tracked.
		Iterator<Map.Entry<String, String>> iter = customVar.entrySet().iterator();
		int i = 1;
		while (iter.hasNext()) {
	        Map.Entry<String, String> entry = iter.next();
	        String key = entry.getKey().toString();
	        String val = entry.getValue().toString();
	        // The same sessionLevel is used as the scope for every variable in the map.
	        tracker.setCustomVar(i, key, val, sessionLevel);
	        i++;
		}
		
		// This runs only after all custom variables are set, so they are in place when this page
		// view is recorded.
		tracker.trackPageView(pageView);
	}
	

	/*
	 * track event
	 * */
	public static void trackEvent(String category, String action, String label,  int value) {
		Loger.d("trackEvent event = " + category + "  " + action + "  " + label);
		tracker.trackEvent(category, action, label, value);
	}
}
