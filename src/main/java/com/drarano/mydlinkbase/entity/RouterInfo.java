/*
 * Plain holder for router status strings (email notification, reboot result, remote access, two
 * wireless names), an apply flag and a snapshot path. getInstance lazily builds one instance in a
 * static field and returns it on every later call. Because the implicit constructor is still
 * public, callers can also make separate instances that do not share this state. Every setter only
 * stores its argument.
 */
package com.drarano.mydlinkbase.entity;

public class RouterInfo {

	private String emailNotificationStatus;

	private String rebootResult;

	private String remoteAccessStatus;
	
	private String wirelessName;
	
	private String wireless5gName;
	
	/**
	 * A primitive boolean, so getApplyStatus returns false until setApplyStatus is called.
	 */
	private boolean mApplyStatus;
	
	private String snapShopPath;


	public boolean getApplyStatus() {
		return mApplyStatus;
	}


	public void setApplyStatus(boolean status) {
		this.mApplyStatus = status;
	}


	public String getEmailNotificationStatus() {
		return emailNotificationStatus;
	}

	/**
	 * 设置EmailNotificationStatus
	 * 
	 * @param emailNotificationStatus 
	 */
	public void setEmailNotificationStatus(String emailNotificationStatus) {
		this.emailNotificationStatus = emailNotificationStatus;
	}

	public String getRebootResult() {
		return rebootResult;
	}

	/**
	 * 设置重启结果
	 * 
	 * @param rebootResult 
	 */
	public void setRebootResult(String rebootResult) {
		this.rebootResult = rebootResult;
	}

	public String getRemoteAccessStatus() {
		return remoteAccessStatus;
	}

	/**
	 * 设置远程访问权限
	 * 
	 * @param remoteAccessStatus
	 */
	public void setRemoteAccessStatus(String remoteAccessStatus) {
		this.remoteAccessStatus = remoteAccessStatus;
	}


	public String getWirelessName() {
		return wirelessName;
	}


	public void setWirelessName(String wirelessName) {
		this.wirelessName = wirelessName;
	}


	public String getWireless5gName() {
		return wireless5gName;
	}


	public void setWireless5gName(String wireless5gName) {
		this.wireless5gName = wireless5gName;
	}

	public String getSnapShopPath() {
		return snapShopPath;
	}


	public void setSnapShopPath(String snapShopPath) {
		this.snapShopPath = snapShopPath;
	}


	/**
	 * Stays null until the first getInstance call, which creates the instance; after that the same
	 * object is always returned.
	 */
	private static RouterInfo _self;
	
	public static RouterInfo getInstance() {
		if (_self == null) {
			_self = new RouterInfo();
		}
		return _self;
	}

}
