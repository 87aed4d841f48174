/*
 * Holds one camera's email notification settings as plain strings, with getters and setters that
 * store and return values unchanged. Every field starts as an empty string, so equals can call
 * equals on each compared field without a null check, as long as no setter has been given null.
 * equals and copy work as a pair. copy fills in the six fields equals compares plus the receiver
 * address, so a copy compares equal to its source, while every other field of the copy keeps its
 * empty default.
 */
package com.drarano.mydlinkbase.entity;

/**
 * To record camera's email settings
 * 
 */
public class CameraSettingEmail {
	/**
	 * Every value is kept as text, including the port number, schedule times and intervals. No
	 * setter parses, trims or range-checks anything, so any string a caller passes is stored as
	 * is.
	 */
	private String EmailSMTPServerAddress = "";
	private String EmailSMTPPortNumber = "";
	private String EmailSenderAddress = "";
	private String EmailReceiverAddress = "";
	private String EmailUserName = "";
	private String EmailPassword = "";
	private String EmailTLSAuthentication = "";
	private String EmailScheduleEnable = "";
	private String EmailScheduleMode = "";
	private String EmailScheduleDay = "";
	private String EmailScheduleTimeStart = "";
	private String EmailScheduleTimeStop = "";
	private String EmailScheduleInterval = "";
	private String EmailMotionMode = "";
	private String EmailMotionFrameInterval = "";
	/**
	 * The fields from here down are reached only through their own getters and setters. Neither
	 * equals nor copy touches them, so a copied object has them all empty.
	 */
	private String EmailScheduleEnableVideo = "";
	private String EmailScheduleModeVideo = "";
	private String EmailScheduleDayVideo = "";
	private String EmailScheduleTimeStartVideo = "";
	private String EmailScheduleTimeStopVideo = "";
	private String EmailScheduleIntervalVideo = "";
	private String EmailScheduleVideoLimitSize = "";
	private String EmailScheduleVideoLimitTime = "";


	public String getEmailSMTPServerAddress() {
		return EmailSMTPServerAddress;
	}

	public void setEmailSMTPServerAddress(String emailSMTPServerAddress) {
		
		EmailSMTPServerAddress = emailSMTPServerAddress;
	}

	public String getEmailSMTPPortNumber() {
		return EmailSMTPPortNumber;
	}

	public void setEmailSMTPPortNumber(String emailSMTPPortNumber) {
		
		EmailSMTPPortNumber = emailSMTPPortNumber;
	}

	public String getEmailSenderAddress() {
		return EmailSenderAddress;
	}

	public void setEmailSenderAddress(String emailSenderAddress) {
		
		EmailSenderAddress = emailSenderAddress;
	}

	public String getEmailReceiverAddress() {
		return EmailReceiverAddress;
	}

	public void setEmailReceiverAddress(String emailReceiverAddress) {
		
		EmailReceiverAddress = emailReceiverAddress;
	}

	public String getEmailUserName() {
		return EmailUserName;
	}

	public void setEmailUserName(String emailUserName) {
		
		EmailUserName = emailUserName;
	}

	public String getEmailPassword() {
		return EmailPassword;
	}

	public void setEmailPassword(String emailPassword) {
		
		EmailPassword = emailPassword;
	}

	public String getEmailTLSAuthentication() {
		return EmailTLSAuthentication;
	}

	public void setEmailTLSAuthentication(String emailTLSAuthentication) {
		
		EmailTLSAuthentication = emailTLSAuthentication;
	}

	public String getEmailScheduleEnable() {
		return EmailScheduleEnable;
	}

	public void setEmailScheduleEnable(String emailScheduleEnable) {
		
		EmailScheduleEnable = emailScheduleEnable;
	}

	public String getEmailScheduleMode() {
		return EmailScheduleMode;
	}

	public void setEmailScheduleMode(String emailScheduleMode) {
		
		EmailScheduleMode = emailScheduleMode;
	}

	public String getEmailScheduleDay() {
		return EmailScheduleDay;
	}

	public void setEmailScheduleDay(String emailScheduleDay) {
		
		EmailScheduleDay = emailScheduleDay;
	}

	public String getEmailScheduleTimeStart() {
		return EmailScheduleTimeStart;
	}

	public void setEmailScheduleTimeStart(String emailScheduleTimeStart) {
		
		EmailScheduleTimeStart = emailScheduleTimeStart;
	}

	public String getEmailScheduleTimeStop() {
		return EmailScheduleTimeStop;
	}

	public void setEmailScheduleTimeStop(String emailScheduleTimeStop) {
		
		EmailScheduleTimeStop = emailScheduleTimeStop;
	}

	public String getEmailScheduleInterval() {
		return EmailScheduleInterval;
	}

	public void setEmailScheduleInterval(String emailScheduleInterval) {
		
		EmailScheduleInterval = emailScheduleInterval;
	}

	public String getEmailMotionMode() {
		return EmailMotionMode;
	}

	public void setEmailMotionMode(String emailMotionMode) {
		
		EmailMotionMode = emailMotionMode;
	}

	public String getEmailMotionFrameInterval() {
		return EmailMotionFrameInterval;
	}

	public void setEmailMotionFrameInterval(String emailMotionFrameInterval) {
		
		EmailMotionFrameInterval = emailMotionFrameInterval;
	}
	
	
	public String getEmailScheduleEnableVideo() {
		return EmailScheduleEnableVideo;
	}

	public void setEmailScheduleEnableVideo(String emailScheduleEnableVideo) {
		EmailScheduleEnableVideo = emailScheduleEnableVideo;
	}

	public String getEmailScheduleModeVideo() {
		return EmailScheduleModeVideo;
	}

	public void setEmailScheduleModeVideo(String emailScheduleModeVideo) {
		EmailScheduleModeVideo = emailScheduleModeVideo;
	}

	public String getEmailScheduleDayVideo() {
		return EmailScheduleDayVideo;
	}

	public void setEmailScheduleDayVideo(String emailScheduleDayVideo) {
		EmailScheduleDayVideo = emailScheduleDayVideo;
	}

	public String getEmailScheduleTimeStartVideo() {
		return EmailScheduleTimeStartVideo;
	}

	public void setEmailScheduleTimeStartVideo(String emailScheduleTimeStartVideo) {
		EmailScheduleTimeStartVideo = emailScheduleTimeStartVideo;
	}

	public String getEmailScheduleTimeStopVideo() {
		return EmailScheduleTimeStopVideo;
	}

	public void setEmailScheduleTimeStopVideo(String emailScheduleTimeStopVideo) {
		EmailScheduleTimeStopVideo = emailScheduleTimeStopVideo;
	}

	public String getEmailScheduleIntervalVideo() {
		return EmailScheduleIntervalVideo;
	}

	public void setEmailScheduleIntervalVideo(String emailScheduleIntervalVideo) {
		EmailScheduleIntervalVideo = emailScheduleIntervalVideo;
	}

	public String getEmailScheduleVideoLimitSize() {
		return EmailScheduleVideoLimitSize;
	}

	public void setEmailScheduleVideoLimitSize(String emailScheduleVideoLimitSize) {
		EmailScheduleVideoLimitSize = emailScheduleVideoLimitSize;
	}

	public String getEmailScheduleVideoLimitTime() {
		return EmailScheduleVideoLimitTime;
	}

	public void setEmailScheduleVideoLimitTime(String emailScheduleVideoLimitTime) {
		EmailScheduleVideoLimitTime = emailScheduleVideoLimitTime;
	}

	@Override
	public boolean equals(Object o) {
		// The argument is cast directly, so callers must pass a CameraSettingEmail. Any other type
		// throws ClassCastException, and null throws NullPointerException at the first getter
		// call.
		CameraSettingEmail mEmail = (CameraSettingEmail) o;
		
		// Equality rests on six fields only: server, port, sender, user name, password and
		// schedule enable. For example, two objects that differ only in receiver address, TLS
		// flag, or any schedule, motion or video field compare equal. String.equals is
		// case-sensitive, so "Yes" and "yes" differ.
		return EmailSMTPServerAddress.equals(mEmail.getEmailSMTPServerAddress()) 
				&& EmailSMTPPortNumber.equals(mEmail.getEmailSMTPPortNumber())
				&& EmailSenderAddress.equals(mEmail.getEmailSenderAddress()) 
				&& EmailUserName.equals(mEmail.getEmailUserName()) 
				&& EmailPassword.equals(mEmail.getEmailPassword())
				&& EmailScheduleEnable.equals(mEmail.getEmailScheduleEnable());
	}
	/**
	 * Builds a fresh object and copies seven fields: the six that equals compares plus the
	 * receiver address. The rest stay empty, so copy().equals(this) is true whenever those six
	 * fields are non-null, even if this object had other fields set.
	 */
	public CameraSettingEmail copy(){
		CameraSettingEmail copy=new CameraSettingEmail();
		// Sharing the String references is enough because String is immutable, so later setter
		// calls on either object leave the other unchanged.
		copy.setEmailSMTPServerAddress(this.getEmailSMTPServerAddress());
		copy.setEmailSMTPPortNumber(this.getEmailSMTPPortNumber());
		copy.setEmailSenderAddress(this.getEmailSenderAddress());
		copy.setEmailReceiverAddress(this.getEmailReceiverAddress());
		copy.setEmailUserName(this.getEmailUserName());
		copy.setEmailPassword(this.getEmailPassword());
		copy.setEmailScheduleEnable(this.getEmailScheduleEnable());
		return copy;
	}
	
}
