/*
 * Holds motion-detection settings as plain strings for three device groups, marked by the field
 * suffixes 93X, NIPICA and APPRO. Each field has a getter and setter that store and return the
 * value exactly as given, with no parsing, validation or conversion, and a field stays null until
 * it is set. The constructor is private, so only code inside this class can create an instance.
 */
package com.drarano.mydlinkbase.util;

public class MDUtil {	
    //for 93x series device
	private String mMDEnable93X;
	/**
	 * The 93X values keep whatever string format the caller uses; nothing here checks or converts
	 * them.
	 */
	private String mMDBlockSet93X;
	private String mMDSensitivity93X;
	/**
	 * The schedule is split into mode, day, start and stop fields that are set independently, so
	 * updating a schedule means setting each part.
	 */
	private String mMDScheduleMode93X;
	private String mMDScheduleDay93X;
	private String mMDScheduleTimeStart93X;
	private String mMDScheduleTimeStop93X;
	//for nipica device
	private String mMDEnableNIPICA;
	/**
	 * The NIPICA group has its own enable, mask, sensitivity and Pir fields, which are separate
	 * from the 93X ones even where the names are alike.
	 */
	private String mMDMbmaskNIPICA;
	private String mMDSensitivityNIPICA;
	private String mMDPirNIPICA;
	//for approch device
	private String mMDEnalbeAppro;
	/**
	 * The APPRO group stores its mask, sensitivity and percentage separately from the other two
	 * groups.
	 */
	private String mMDMbmaskAPPRO;
	private String mMDSentivityAPPRO;
	private String mMDPercentageAPPRO;
	
	//constructor
	private MDUtil(){
		
	}

	public String getMDEnable93X() {
		return mMDEnable93X;
	}

	/**
	 * The parameter is named mDMode93X, but it sets the enable field that getMDEnable93X returns.
	 */
	public void setMDEnable93X(String mDMode93X) {
		this.mMDEnable93X = mDMode93X;
	}

	public String getMDBlockSet93X() {
		return mMDBlockSet93X;
	}

	public void setMDBlockSet93X(String mDBlockSet93X) {
		this.mMDBlockSet93X = mDBlockSet93X;
	}

	public String getMDSensitivity93X() {
		return mMDSensitivity93X;
	}

	public void setMDSensitivity93X(String mDSensitivity93X) {
		this.mMDSensitivity93X = mDSensitivity93X;
	}

	public String getMDScheduleMode93X() {
		return mMDScheduleMode93X;
	}

	public void setMDScheduleMode93X(String mDScheduleMode93X) {
		this.mMDScheduleMode93X = mDScheduleMode93X;
	}

	public String getMDScheduleDay93X() {
		return mMDScheduleDay93X;
	}

	public void setMDScheduleDay93X(String mDScheduleDay93X) {
		this.mMDScheduleDay93X = mDScheduleDay93X;
	}

	public String getMDScheduleTimeStart93X() {
		return mMDScheduleTimeStart93X;
	}

	public void setMDScheduleTimeStart93X(String mDScheduleTimeStart93X) {
		this.mMDScheduleTimeStart93X = mDScheduleTimeStart93X;
	}

	public String getMDScheduleTimeStop93X() {
		return mMDScheduleTimeStop93X;
	}

	public void setMDScheduleTimeStop93X(String mDScheduleTimeStop93X) {
		this.mMDScheduleTimeStop93X = mDScheduleTimeStop93X;
	}

	/**
	 * This pair keeps the m in its method names, getmMDEnableNIPICA and setmMDEnableNIPICA, unlike
	 * the other accessors, so callers must use that spelling.
	 */
	public String getmMDEnableNIPICA() {
		return mMDEnableNIPICA;
	}

	public void setmMDEnableNIPICA(String mMDEnableNIPICA) {
		this.mMDEnableNIPICA = mMDEnableNIPICA;
	}

	public String getMDMbmaskNIPICA() {
		return mMDMbmaskNIPICA;
	}

	public void setMDMbmaskNIPICA(String mMDMbmaskNIPICA) {
		this.mMDMbmaskNIPICA = mMDMbmaskNIPICA;
	}

	public String getMDSensitivityNIPICA() {
		return mMDSensitivityNIPICA;
	}

	public void setMDSensitivityNIPICA(String mMDSensitivityNIPICA) {
		this.mMDSensitivityNIPICA = mMDSensitivityNIPICA;
	}

	public String getMDPirNIPICA() {
		return mMDPirNIPICA;
	}

	
	public void setMDPirNIPICA(String mMDPirNIPICA) {
		this.mMDPirNIPICA = mMDPirNIPICA;
	}
	
	public String getMDEnalbeAppro() {
		return mMDEnalbeAppro;
	}

	public void setMDEnalbeAppro(String mMDEnalbeAppro) {
		this.mMDEnalbeAppro = mMDEnalbeAppro;
	}
	
	public String getMDMbmaskAPPRO() {
		return mMDMbmaskAPPRO;
	}

	public void setMDMbmaskAPPRO(String mMDMbmaskAPPRO) {
		this.mMDMbmaskAPPRO = mMDMbmaskAPPRO;
	}

	public String getMDSentivityAPPRO() {
		return mMDSentivityAPPRO;
	}

	public void setMDSentivityAPPRO(String mMDSentivityAPPRO) {
		this.mMDSentivityAPPRO = mMDSentivityAPPRO;
	}

	public String getMDPercentageAPPRO() {
		return mMDPercentageAPPRO;
	}

	public void setMDPercentageAPPRO(String mMDPercentageAPPRO) {
		this.mMDPercentageAPPRO = mMDPercentageAPPRO;
	}
	
	
}
