/*
 * Names the events and results passed around the app. The groups cover stream and tunnel errors,
 * connection and playback events, camera setting results, SD card states, router and NVR errors,
 * local scanning, account and binding steps, and restart delays. The groups follow the section
 * comments.
 */
package com.drarano.mydlinkbase.entity;

public enum AppEnum {

	// ******** Stream IPC protocol ********
	SignIn_Internet_Connection_1, SignIn_Internet_Connection_2, SignIn_Connection_Time_0ut, SignIn_Login_Fail_1, SignIn_Login_Fail_2, SignIn_Login_Fail_3, SignIn_Other_Error_1, SignIn_Other_Error_2, SignIn_Other_Error_3, Tunnel_Unexpected_Content,
	/**
	 * The constants keep declaration order, so inserting one in the middle shifts the ordinal() of
	 * every constant after it. Any code that stores or compares ordinals would then change
	 * meaning.
	 */
	Tunnel_Device_Not_Ready, Tunnel_Establish_Time_Out, Tunnel_Maximum_Connections, Tunnel_Server_Full, Tunnel_Msg_Not_Sent, Tunnel_Invalid_Information_1, Tunnel_Establish_Fail,
	Stream_Video_Unexpected_Header, Stream_Video_Unexpected_Content, Stream_Video_Time_Out, Stream_Audio_Unexpected_Header, Stream_Audio_Unexpected_Content, Stream_Audio_Time_Out,

	//******** FIRST RUN SPECIFIC *******************
	AIRPLANE_MODE,
	//*******end of FIRST RUN SPECIFIC *************//

	LOGIN_SUCCESS,

	/**
	 * General connection, snapshot, SD card and device presence events.
	 */
	AUTOLOGIN, RELAY_DURATION, CONNECT_SUCCESS, CONNECT_FAIL, AUDIO_CONNECTED, NO_INTERNET, SNAPSHOT_SUCCESS, SNAPSHOT_FAIL, NOSDCARD, SDCARD_FULL, REFRESHINFO, RELAYTIMECOUNT, DEVICE_OFFLINE, DEVICE_REMOVED, VERIFY_FAIL, DISAPPEARPOPUP, DISMISSRELAYHINT,

	/**
	 * Camera control and playback view actions.
	 */
	VIEWMODE, NIGHTMODE, WHITELIGHT, DGTALKIE, PTZ_ACTION, RECONNECT, HIDE_TOOLBAR, HIDE_PTZ, HIDE_PTZ_TUTORIAL,

	BABY_STATUS, PTZMODE,
	CLEAR_PLAYVIEW, RESET_TEXTUREVIEW, MOTIONMODE, SOUNDMODE, RENAME,

	//EXTENDER MODE
	EXTENDERMODE,
	SENDALLCHANGE,
	TEMPMODE,
	//// ***** CAMERA_SetSDCard  ****////
	SDSUCCESS, SDFAIL,
	//// ***** CAMERA_SetMotionDetection  ****////
	MDSUCCESS, MDFAIL,
	//// ***** CAMERA_SetEmailSetting   ****////
	EMSUCCESS, EMFAIL,
	//// ***** CAMERA_SetEventRecordSetting   ****////
	RECORDSUCCESS, RECORDFAIL,
	//// ***** CAMERA_SetExtenderMode   ****////
	EXTENDSUCCESS, EXTENDFAIL,
	/**
	 * These result pairs follow the same SUCCESS/FAIL naming as the pairs above.
	 */
	SDCARDSUCCESS, SDCARDFAIL,
	RENAMESUCCESS, RENAMEFAIL,

	////// SDCard States
	SDCARDOK, SDSHOWDATA, SDREFRESHDATA, SDCARDINVALID, SDCARDNEED_REINIT, SDCARDFREESIZE, SDCARDISRECORDING, SDCARDFULLSTATUS, SDCARDFORMAT, SDCARD_DELETE, SDCARDFORMATSTATUS,

	//// ****  For Router Scanning  **** ////
	ROUTER_OFFLINE, ROUTER_REMOVED, ROUTER_API_CHANGE, ROUTER_COMMAND_TIMEOUT, ROUTER_REBOOT, ROUTER_SPEED_REFRESHED, ROUTER_ERROR,

	//// ****  For NVR  **** ////
	NVR_ERROR,

	//// *****  for Local Scanning  *****////
	LOCAL_SCAN_SUCCESS, LOCAL_SCAN_FAILED, LOCAL_DEVICE_SCAN, LOCAL_SCAN_NEW, LOCAL_SCAN_TEXT_UPDATE,

	//Create Account
	SETUP_CREATE_ACCOUNT_SUCCESS, SETUP_CREATE_ACCOUNT_FAILED, VERIFY_USER_INFO_SUCCESS, VERIFY_USER_INFO_FAIL, SETUP_CREATE_ACCOUNT_DUPLICATED, SETUP_CREATE_EMAIL_DUPLICATED,

	// Send Activation Email
	SETUP_SEND_ACTIVATION_EMAIL_SUCCESS, SETUP_SEND_ACTIVATION_EMAIL_FAILED,

	//Bind Device
	SETUP_BIND_DEVICE_SUCCESS, SETUP_BIND_DEVICE_FAILED, SETUP_BIND_DEVICE_ERROR, REMOTE_BIND_DEVICE_FAILED, REMOTE_BIND_DEVICE_SUCCESS, REMOTE_UNBIND_DEVICE_SUCCESS, REMOTE_UNBIND_DEVICE_FAILED,

	// Resend email 
	ACTION_RESEND_EMAIL, ACTION_CANCEL, USER_ACCOUNT_EXPIRED, USER_ACCOUNT_EMAIL_NOT_VERIFIED,

	// Restart HTTP Network Delay 
	RESTART_HTTP_NETWORK_DELAY_PERFORM, RESTART_HTTP_NETWORK_DELAY_10_SECONDS, RESTART_HTTP_NETWORK_DELAY_DCP_1X, RESTART_HTTP_NETWORK_DELAY_30_SECONDS, REBOOT_CAMERA_TICK, REBOOT_TIMEOUT, DISCOVERY_CAMERA_TICK,
	/**
	 * The lone semicolon ends the constant list after the trailing comma, which Java allows. It
	 * leaves room to add fields or methods below.
	 */
	;
}
