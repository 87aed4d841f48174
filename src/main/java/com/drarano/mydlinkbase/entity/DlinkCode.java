/*
 * Serializable bean holding the strings that identify one device: model, hardware version, device
 * number, MAC address, SSID and PIN code. Setters store values as given with no checks, and each
 * field stays null until set.
 */
package com.drarano.mydlinkbase.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape and changing fields
 * alters it.
 */
public class DlinkCode implements Serializable {

	private String deviceModel;
	private String hwVersion;
	private String mydlinkNo;
	private String macAddress;
	private String dlinkSsid;
	private String pincode;

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	public String getMydlinkNo() {
		return mydlinkNo;
	}

	public void setMydlinkNo(String mydlinkNo) {
		this.mydlinkNo = mydlinkNo;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDlinkSsid() {
		return dlinkSsid;
	}

	public void setDlinkSsid(String dlinkSsid) {
		this.dlinkSsid = dlinkSsid;
	}

	public String getPincode() {
		return pincode;
	}

	public void setPincode(String pincode) {
		this.pincode = pincode;
	}

}
