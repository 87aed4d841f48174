/*
 * Plain data holder for one camera entry: each value is set through its setter and read back
 * unchanged, with no validation or derived fields, so what a value means depends on whoever fills
 * it in, mostly CameraProvider.getBindableList when it parses a device list line.
 */
package com.drarano.mydlink.entity;

public class Camera {

	private boolean _isUnknown;// distinguishes hw type
	private String _device_name;// device_name is text readable
	private int _parserType;// distinguishes server response format;default=0
	private String _interface;
	private String _local_ip;// device address is in lan
	private String _upnp_ip;// device address is in wan
	private String _mac;// device mac address
	/**
	 * CameraProvider rejoins comma-split pieces into this value, so it can contain commas.
	 */
	private String _device_password; // password of device,not mydlink
	private String _site;
	private String _model;
	/**
	 * CameraProvider stores -1 here when the port field of the line is empty; otherwise it holds
	 * the parsed integer.
	 */
	private int _upnp_port;
	/**
	 * Parsed from the first comma-separated field; CameraProvider.getCameraByDlinkNo compares
	 * against it to find a camera.
	 */
	private int _mydlinkno;
	private String _last_access_time;
	/**
	 * Boxed, so it stays null until set; CameraProvider sets true when the line ends in "1" and
	 * false otherwise.
	 */
	private Boolean _online;

	public Camera(String string) {
	}
	public boolean get_isUnknown() {
		return _isUnknown;
	}
	public void set_isUnknown(boolean _isUnknown) {
		this._isUnknown = _isUnknown;
	}
	public int get_parserType() {
		return _parserType;
	}
	public void set_parserType(int _parserType) {
		this._parserType = _parserType;
	}
	public Camera() {
	}

	public int get_mydlinkno() {
		return _mydlinkno;
	}

	public void set_mydlinkno(int no) {
		this._mydlinkno = no;
	}

	public String get_mac() {
		return _mac;
	}

	public void set_mac(String mac) {
		this._mac = mac;
	}
	public String get_last_access_time() {
		return _last_access_time;
	}

	public void set_last_access_time(String last_access_time) {
		this._last_access_time = last_access_time;
	}
	public String get_model() {
		return _model;
	}

	public void set_model(String model) {
		this._model = model;
	}

	public String get_device_name() {
		return _device_name;
	}

	/**
	 * CameraProvider passes names of 13 or more characters already cut to their first 10
	 * characters plus "...".
	 */
	public void set_device_name(String deviceName) {
		this._device_name = deviceName;
	}

	public String get_interface() {
		return _interface;
	}

	public void set_interface(String interface1) {
		this._interface = interface1;
	}

	public String get_local_ip() {
		return _local_ip;
	}

	public void set_local_ip(String localIp) {
		this._local_ip = localIp;
	}

	public String get_upnp_ip() {
		return _upnp_ip;
	}

	public void set_upnp_ip(String upnpIp) {
		this._upnp_ip = upnpIp;
	}

	public int get_upnp_port() {
		return _upnp_port;
	}

	public void set_upnp_port(int upnpPort) {
		this._upnp_port = upnpPort;
	}

	public String get_device_password() {
		return _device_password;
	}

	public void set_device_password(String pwd) {
		this._device_password = pwd;
	}

	public String get_site() {
		return _site;
	}

	public void set_site(String site) {
		this._site = site;
	}

	public Boolean get_online() {
		return _online;
	}
	
	public void set_online(Boolean online) {
		this._online = online;
	}

}
