/*
 * Holds int codes that name device features, from basic and Wi-Fi bands through camera functions
 * such as PTZ, fisheye and two-way audio, to connection states and device kinds. The numbers have
 * gaps, and the class only declares them; nothing here assigns or checks them.
 */
package com.drarano.mydlinkbase.parameterized;

public class DeviceFeatureMap {
	public static final int BASIC = 1;
	public static final int WIFI2_4G = 2;
	public static final int WIFI5G = 3;
	public static final int INTERNET=4;
	public static final int EVENT_MESSAGE=5;
	public static final int MOTION_DETECTION=7;
	public static final int NIGHT_MODE=8;
	public static final int SD_PLAYBACK=9;
	public static final int TWOWAY_AUDIO=10;
	public static final int SOUND_DETECTION=11;
	public static final int PTZ=12;
	public static final int EXTENDMODE=13;
	public static final int FISHEYE=14;
	public static final int PIR=15;
	public static final int EPTZ=16;
	public static final int TEMPETATURE_DETECTION=18;
	public static final int LULLABY=19;
	public static final int FULL_DUPLEX=20;//双向通话
	public static final int WHITE_LIGHT=21; 
    public static final int WIFI_CONNECTING=24;//WIfi 联机
    public static final int ETHERNET_CONNECTING=29;//wired连接状态
	public static final int WPS=32;
	public static final int PLC=33;
	
	/**
	 * Codes from 300 up form a separate block above the feature codes; a new constant needs a
	 * number no other constant uses, since callers compare plain ints.
	 */
	public static final int DIRECT_MODE=300;
	
	public static final int LIVE_VIEW_STATUS=301;

	public static final int NIPCA=302;
	
	public static final int ALPHA=303;

	public static final int APPRO=304;
	
	public static final int CAM_940L=305;
	
}
