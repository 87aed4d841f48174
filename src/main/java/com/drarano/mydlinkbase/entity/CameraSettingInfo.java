/*
 * Collects a camera's rename, sound-detection, motion-detection, wireless/extender, email and
 * SD-record settings, mostly as strings. Instance() hands out one shared copy, while the public
 * default constructor still allows separate copies to compare against. Each group comparison
 * method takes another instance and reports whether that group is unchanged. They fetch the
 * current device from DeviceProvider and let its features and camera type decide which fields
 * count, returning true when the group does not apply. Email and SD-record settings are held by
 * reference in separate objects, and none of the comparison methods read them.
 */
package com.drarano.mydlinkbase.entity;

import com.drarano.mydlinkbase.parameterized.CameraType;

public class CameraSettingInfo {
	private String mRename = "";
	private String mMDRecording = "";
	private String mSDEnable = "";
	private String mSDDB = "";
	private String mSDMode = "";
	private String mSDScheduleDay = "";
	private String mSDStart = "";
	private String mSDStop = "";
	private String mSDConfigReboot = "";
	private String mMDEnable = "";
	private String mMDBlockSet = "";
	private String mMDSensitivity = "";
	private String mMDMode = "";
	private String mMDScheduleDay = "";
	private String mMDStart = "";
	private String mMDStop = "";
	private String mMDEnableNIPICA ="";
	private String mMDMbmaskNIPICA ="";
	/**
	 * Like mMDSentivityAPPRO, this sensitivity starts as "0" while the other string fields start
	 * empty, so a value never filled in compares as "0".
	 */
	private String mMDSensitivityNIPICA ="0";
	private String mMDPirNIPICA="";
	private String mMDEnalbeAppro ="";
	private String mMDMbmaskAPPRO ="";
	private String mMDSentivityAPPRO ="0";
	private String mMDPercentageAPPRO="";
	
	//wireless setting information
	private String WirelessDisable = "";
	private String WirelessMode = "";
	private String SSID = "";
	private String Key = "";
	private String APSSID="";
	private String APExtendName="";
	private String PreSharedKey="";
	private String APWEPEncryption="";
	private String APWEPKeyFormat="";
	private String APKey1 = "";
	private String APPreSharedKey="";
	private String WEPEncryption = "";
	private String APAuthenticationType = "";
	private int mSecurityMode;

	/**
	 * Both start null and are only set through their setters. The getters return the stored object
	 * itself, so changes made through it show up here.
	 */
	private CameraSettingEmail mEmail;
	private CameraSettingsSDRecord mRecord;
	
	/**
	 * Shared instance, created on the first Instance() call and kept for the life of the class.
	 */
	private static CameraSettingInfo _self;
	


	public String getKey()
	{
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}
	
	public String getAPWEPEncryption()
	{
		return APWEPEncryption;
	}

	public void setAPWEPEncryption(String aPWEPEncryption) {
		APWEPEncryption = aPWEPEncryption;
	}
	
	public String getAPWEPKeyFormat()
	{
		return APWEPKeyFormat;
	}

	public void setAPWEPKeyFormat(String aPWEPKeyFormat) {
		APWEPKeyFormat = aPWEPKeyFormat;
	}
	
	
	public String getAPKey1()
	{
		return APKey1;
	}
	
	public void setAPKey1(String aPKey1)
	{
		APKey1 = aPKey1;
	}
	
	public String getWEPEncryption()
	{
		return WEPEncryption;
	}

	public void setWEPEncryption(String wEPEncryption) {
		WEPEncryption = wEPEncryption;
	}
	
	public String getAPAuthenticationType()
	{
		return APAuthenticationType;
	}

	public void setAPAuthenticationType(String aPAuthenticationType) {
		APAuthenticationType = aPAuthenticationType;
	}

	/**
	 * Creates the instance lazily on first use and returns the same object on every later call.
	 * Nothing here resets it, so its settings persist until overwritten field by field.
	 */
	public static CameraSettingInfo Instance(){
		if(_self==null){
			_self=new CameraSettingInfo();
		}
		return _self;
		}
	
	public String getPreSharedKey()
	{
		return PreSharedKey;
	}
	public int getmSecurityMode()
	{
		return mSecurityMode;
	}

	public void setmSecurityMode(int mSecurityMode)
	{
		this.mSecurityMode=mSecurityMode;
	}
	
	public void setPreSharedKey(String preSharedKey)
	{
		this.PreSharedKey=preSharedKey;
	}
	
	public String getAPPreSharedKey()
	{
		return APPreSharedKey;
	}
	
	public void setAPPreSharedKey(String aPPreSharedKey)
	{
		this.APPreSharedKey = aPPreSharedKey;
	}
	
	//for wireless setting
	public String getWirelessDisable()
	{
		return WirelessDisable;
	}

	public void setWirelessDisable(String wirelessDisable) {
		WirelessDisable = wirelessDisable;
	}

	public String getWirelessMode()
	{
		return WirelessMode;
	}

	public void setWirelessMode(String wirelessMode) {
		WirelessMode = wirelessMode;
	}

	public String getSSID()
	{
		return SSID;
	}

	public void setSSID(String sSID) {
		SSID = sSID;
	}
	
	public String getAPSSID()
	{
		return APSSID;
	}

	public void setAPSSID(String aPSSID) {
		APSSID = aPSSID;
	}
	
	public String getAPExtendName()
	{
		return APExtendName;
	}

	public void setAPExtendName(String aPExtendName) {
		APExtendName = aPExtendName;
	}
	
	
	
	/**
	 * Treats a null argument, or a null name on the other side, as equal and returns true.
	 * Otherwise it compares mRename exactly, so "Cam1" against "Cam1 " gives false. The argument
	 * must be a CameraSettingInfo or the cast throws.
	 */
	public boolean renameEquals(Object o){
		boolean isReNameEqual = true;
		CameraSettingInfo mInfo = (CameraSettingInfo) o;
		if(mInfo!=null&&mInfo.getmRename()!=null){
			isReNameEqual = this.mRename.equals(mInfo.getmRename());
		}
		return isReNameEqual;
	}
	//check if the extend setting is updated by user
	
	public boolean Extendquals(Object o)
	{
		// When the current device lacks extendMode, the method returns true without comparing
		// anything, so wireless changes are not reported for such devices. Otherwise all ten
		// listed fields must match; one differing field, such as SSID "home" against "home2",
		// makes the result false.
		AdvancedDevice adDevice=DeviceProvider.getInstance().getCurrentDevice();
		boolean isExtendEqual = true;
		CameraSettingInfo mInfo = (CameraSettingInfo) o;
			if(adDevice.features.extendMode)
		{
			if(this.WirelessDisable.equals(mInfo.getWirelessDisable())&&
					this.WirelessMode.equals(mInfo.getWirelessMode())&&
					this.APExtendName.equals(mInfo.getAPExtendName())&&
					this.APSSID.equals(mInfo.getAPSSID())&&
					this.SSID.equals(mInfo.getSSID())&&
					this.APPreSharedKey.equals(mInfo.getAPPreSharedKey())&&
					this.PreSharedKey.equals(mInfo.getPreSharedKey())&&
					this.APKey1.equals(mInfo.getAPKey1())&&
					this.APWEPEncryption.equals(mInfo.getAPWEPEncryption())&&
					this.APWEPKeyFormat.equals(mInfo.getAPWEPKeyFormat()))
				
				isExtendEqual = true;
			else
				isExtendEqual=false;
			
		}
		return isExtendEqual;
	}

	public boolean SDEquals(Object o){
		// Only devices with the soundDetection feature compare the six sound-detection fields, and
		// without the feature the result is true. mSDConfigReboot is never part of the comparison.
		AdvancedDevice adDevice=DeviceProvider.getInstance().getCurrentDevice();
		boolean isSDEqual = true;
		CameraSettingInfo mInfo = (CameraSettingInfo) o;
		if(adDevice.features.soundDetection)
		{
			if (this.mSDEnable.equals(mInfo.getmSDEnable())
						&& this.mSDDB.equals(mInfo.getmSDDB())
					&& this.mSDMode.equals(mInfo.getmSDMode())
					&& this.mSDScheduleDay.equals(mInfo.getmSDScheduleDay())
					&& this.mSDStart.equals(mInfo.getmSDStart())
					&& this.mSDStop.equals(mInfo.getmSDStop()))
					isSDEqual = true;
			else
					isSDEqual = false;
		}
		return isSDEqual;
	}

	public boolean MDEquals(Object o) {
		// The four checks below run in order, and each one that applies overwrites isMDEqual, so
		// the last applicable check decides. For example, an APPRO device that also has an MD
		// schedule returns the APPRO result even if the schedule fields differ. A device matching
		// none of the checks returns true, and mMDRecording is never compared.
		AdvancedDevice adDevice=DeviceProvider.getInstance().getCurrentDevice();
		boolean isMDEqual = true;
		CameraSettingInfo mInfo = (CameraSettingInfo) o;
		if(adDevice.is_MDSchedule())
		{
			if (this.mMDEnable.equals(mInfo.getmMDEnable())
					&& this.mMDBlockSet.equals(mInfo.getmMDBlockSet())
					&& this.mMDMode.equals(mInfo.getmMDMode())
					&& this.mMDScheduleDay.equals(mInfo.getmMDScheduleDay())
					&& this.mMDStart.equals(mInfo.getmMDStart())
					&& this.mMDStop.equals(mInfo.getmMDStop())
					&& this.mMDSensitivity.equals(mInfo.getmMDSensitivity()))
					isMDEqual = true;
			else
					isMDEqual = false;
		}
		// For ALPHA cameras without a schedule, only enable, block set and sensitivity count;
		// mode, day and time changes are ignored.
		if(adDevice.get_camera_type()==CameraType.ALPHA&&!adDevice.is_MDSchedule())
		{
			if (this.mMDEnable.equals(mInfo.getmMDEnable())
					&& this.mMDBlockSet.equals(mInfo.getmMDBlockSet())
					&& this.mMDSensitivity.equals(mInfo.getmMDSensitivity()))
					isMDEqual = true;
			else
					isMDEqual = false;
		}
		
		if(adDevice.get_camera_type()==CameraType.APPRO)
		{
			if(this.mMDEnalbeAppro.equals(mInfo.getmMDEnalbeAppro())
					&&this.mMDMbmaskAPPRO.equals(mInfo.getmMDMbmaskAPPRO())
					&&this.mMDSentivityAPPRO.equals(mInfo.getmMDSentivityAPPRO())
					&&this.mMDPercentageAPPRO.equals(mInfo.getmMDPercentageAPPRO()))
				isMDEqual = true;
			else
				isMDEqual=false;
		}
		// When is_stream_parse_942() holds, the four NIPICA fields decide the result, overriding
		// any earlier branch.
		if(adDevice.is_stream_parse_942())
		{
			if(this.mMDEnableNIPICA.equals(mInfo.getmMDEnableNIPICA())
					&&this.mMDMbmaskNIPICA.equals(mInfo.getmMDMbmaskNIPICA())
					&&this.mMDSensitivityNIPICA.equals(mInfo.getmMDSensitivityNIPICA())
					&&this.mMDPirNIPICA.equals(mInfo.getmMDPirNIPICA()))
				isMDEqual = true;
			else
				isMDEqual=false;
		}
		return isMDEqual;
	}
	public String getmMDEnableNIPICA() {
		return mMDEnableNIPICA;
	}
	
	
	
	public void  setmMDEnableNIPICA(String mMDEnableNIPICA) {
		this.mMDEnableNIPICA = mMDEnableNIPICA;
	}

	public String getmMDMbmaskNIPICA() {
		return mMDMbmaskNIPICA;
	}
	
	public void  setmMDMbmaskNIPICA(String mMDMbmaskNIPICA) {
		this.mMDMbmaskNIPICA = mMDMbmaskNIPICA;
	}
	
	public String getmMDSensitivityNIPICA() {
		return mMDSensitivityNIPICA;
	}

	public void  setmMDSensitivityNIPICA(String mMDSensitivityNIPICA) {
		this.mMDSensitivityNIPICA = mMDSensitivityNIPICA;
	}
	
	public String getmMDPirNIPICA() {
		return mMDPirNIPICA;
	}
	
	public void  setmMDPirNIPICA(String mMDPirNIPICA) {
		this.mMDPirNIPICA = mMDPirNIPICA;
	}
	
	public String getmMDEnalbeAppro() {
		return mMDEnalbeAppro;
	}
	public void  setmMDEnalbeAppro(String mMDEnalbeAppro) {
		this.mMDEnalbeAppro = mMDEnalbeAppro;
	}

	public String getmMDMbmaskAPPRO() {
		return mMDMbmaskAPPRO;
	}
	public void  setmMDMbmaskAPPRO(String mMDMbmaskAPPRO) {
		this.mMDMbmaskAPPRO = mMDMbmaskAPPRO;
	}
	public String getmMDSentivityAPPRO() {
		return mMDSentivityAPPRO;
	}
	public void  setmMDSentivityAPPRO(String mMDSentivityAPPRO) {
		this.mMDSentivityAPPRO = mMDSentivityAPPRO;
	}
	
	
	public String getmMDPercentageAPPRO() {
		return mMDPercentageAPPRO;
	}
	public void  setmMDPercentageAPPRO(String mMDPercentageAPPRO) {
		this.mMDPercentageAPPRO = mMDPercentageAPPRO;
	}
	
	public String getmMDBlockSet() {
		return mMDBlockSet;
	}

	public void setmMDBlockSet(String mMDBlockSet) {
		this.mMDBlockSet = mMDBlockSet;
	}

	public String getmMDSensitivity() {
		return mMDSensitivity;
	}

	public void setmMDSensitivity(String mMDSensitivity) {
		this.mMDSensitivity = mMDSensitivity;
	}

	public String getmMDMode() {
		return mMDMode;
	}

	public void setmMDMode(String mMDMode) {
		this.mMDMode = mMDMode;
	}

	public String getmMDScheduleDay() {
		return mMDScheduleDay;
	}

	public void setmMDScheduleDay(String mMDScheduleDay) {
		this.mMDScheduleDay = mMDScheduleDay;
	}

	public String getmMDStart() {
		return mMDStart;
	}

	public void setmMDStart(String mMDStart) {
		this.mMDStart = mMDStart;
	}

	public String getmMDStop() {
		return mMDStop;
	}

	public void setmMDStop(String mMDStop) {
		this.mMDStop = mMDStop;
	}

	public String getmRename() {
		return mRename;
	}

	public void setmRename(String mRename) {
		this.mRename = mRename;
	}
	public CameraSettingEmail getmEmail() {
		return mEmail;
	}

	public void setmEmail(CameraSettingEmail mEmail) {
		this.mEmail = mEmail;
	}

	public String getmSDEnable() {
		return mSDEnable;
	}

	public void setmSDEnable(String mSDEnable) {
		this.mSDEnable = mSDEnable;
	}

	public String getmSDDB() {
		return mSDDB;
	}

	public void setmSDDB(String mSDDB) {
		this.mSDDB = mSDDB;
	}

	public String getmSDMode() {
		return mSDMode;
	}

	public void setmSDMode(String mSDMode) {
		this.mSDMode = mSDMode;
	}

	public String getmSDStart() {
		return mSDStart;
	}

	public void setmSDStart(String mSDStart) {
		this.mSDStart = mSDStart;
	}

	public String getmSDStop() {
		return mSDStop;
	}

	public void setmSDStop(String mSDStop) {
		this.mSDStop = mSDStop;
	}

	public String getmMDEnable() {
		return mMDEnable;
	}

	public void setmMDEnable(String mMDEnable) {
		this.mMDEnable = mMDEnable;
	}

	public String getmMDRecording() {
		return mMDRecording;
	}

	public void setmMDRecording(String mMDRecording) {
		this.mMDRecording = mMDRecording;
	}

	
	public String getmSDScheduleDay() {
		return mSDScheduleDay;
	}

	public void setmSDScheduleDay(String mSDScheduleDay) {
		this.mSDScheduleDay = mSDScheduleDay;
	}
	public String getmSDConfigReboot() {
		return mSDConfigReboot;
	}

	public void setmSDConfigReboot(String mSDConfigReboot) {
		this.mSDConfigReboot = mSDConfigReboot;
	}
	/**
	 * Stores the given object by reference; getSDRecordInfo returns null until this is called.
	 */
	public void setSDRecordInfo(CameraSettingsSDRecord mRecord) {
		this.mRecord = mRecord;
	}

	public CameraSettingsSDRecord getSDRecordInfo() {
		return mRecord;
	}
}
