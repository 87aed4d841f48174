/*
 * Plain mutable holder: every setter stores its value as given, with no checks. TunnelWorker reads
 * mac, devicePassword, localIP, upnpIP and the deviceInfo port strings from it.
 */
package com.drarano.mydlink.entity;

import java.util.Map;

/** A device of the signed-in account or of the LAN: identity, addresses, ports and state. */
public class Device {

	private int mydlinkno;
	/**
	 * TunnelWorker compares this with info.cgi's macaddr after removing colons and ignoring case,
	 * so AA:BB:CC:00:11:22 and aabbcc001122 both match.
	 */
	private String mac;
	private String deviceName;
	private String deviceModel;
	/**
	 * Sent as the admin password in TunnelWorker's Basic auth; null is sent as empty.
	 */
	private String devicePassword;
	/**
	 * Probed first by TunnelWorker; null or empty skips the LAN probe.
	 */
	private String localIP;
	/**
	 * Separate from deviceInfo: TunnelWorker takes its probe ports from deviceInfo, not from this
	 * field or upnpPort.
	 */
	private int localPort;
	/**
	 * Probed second by TunnelWorker; null or empty skips the remote probe.
	 */
	private String upnpIP;
	private int upnpPort;
	/** [0] http port, [1] https port, [2] and [3] further service ports. */
	private String[] deviceInfo = new String[] { "80", "443", "", "" };
	private int cap;
	private boolean online;
	private int index;
	private String site;
	private int servcType;
	private int infoMask;
	private Map<String, String> mAPModeList;
	private boolean mConnecting;

	public int getMydlinkno() { return mydlinkno; }
	public void setMydlinkno(int mydlinkno) { this.mydlinkno = mydlinkno; }
	public String getMac() { return mac; }
	public void setMac(String mac) { this.mac = mac; }
	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public String getDeviceModel() { return deviceModel; }
	public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
	public String getDevicePassword() { return devicePassword; }
	public void setDevicePassword(String devicePassword) { this.devicePassword = devicePassword; }
	public String getLocalIP() { return localIP; }
	public void setLocalIP(String localIP) { this.localIP = localIP; }
	public int getLocalPort() { return localPort; }
	public void setLocalPort(int localPort) { this.localPort = localPort; }
	public String getUpnpIP() { return upnpIP; }
	public void setUpnpIP(String upnpIP) { this.upnpIP = upnpIP; }
	public int getUpnpPort() { return upnpPort; }
	public void setUpnpPort(int upnpPort) { this.upnpPort = upnpPort; }
	/**
	 * Returns the array itself, and there is no setter. Callers change ports by writing into it,
	 * and every later reader sees the change. With the default empty [2], TunnelWorker skips the
	 * remote probe and getTunnel gives 0 for REMOTE.
	 */
	public String[] getDeviceInfo() { return deviceInfo; }
	public int getCap() { return cap; }
	public void setCap(int cap) { this.cap = cap; }
	public boolean getOnline() { return online; }
	public void setOnline(boolean online) { this.online = online; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public String getSite() { return site; }
	public void setSite(String site) { this.site = site; }
	public int getServcType() { return servcType; }
	public void setServcType(int servcType) { this.servcType = servcType; }
	public int getInfoMask() { return infoMask; }
	public void setInfoMask(int infoMask) { this.infoMask = infoMask; }
	public Map<String, String> getmAPModeList() { return mAPModeList; }
	public void setmAPModeList(Map<String, String> list) { this.mAPModeList = list; }
	/** Account and password other than admin's, when the device has them (null here). */
	public String getTempAccount() { return null; }
	/**
	 * Always null, like getTempAccount.
	 */
	public String getTempPassword() { return null; }
	public boolean ismConnecting() { return mConnecting; }
	public void setmConnecting(boolean connecting) { this.mConnecting = connecting; }
}
