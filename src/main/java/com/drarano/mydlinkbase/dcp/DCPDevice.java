/*
 * Holds the properties one DCP-discovered device reported, filled in through its setters, and
 * turns them into an AdvancedDevice for the rest of the app. The conversion normalises the MAC and
 * picks ports by DCP version. It looks up feature text from the model, hardware version and agent
 * version. Finally it marks the device local, up to date and online, and passes it through
 * DeviceProvider.genDevice.
 */
package com.drarano.mydlinkbase.dcp;

import android.text.TextUtils;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

public class DCPDevice {
	private String deviceName;
	private String modelName;
	private String mac;
	private String ip;
	private boolean registered;
	private boolean signined;
	private String deviceNumber;
	private String deviceToken;
	private String apiSite;
	private String openApiUrl;
	private boolean isNewDevice;
	private String password;
	private CameraType cameraType;
	private String httpPort;
	private String httpsPort;
	private int networkMode;
	private int connectionMode;
	private String agentVersion;
	private String dcpVersion;
	private String firmware;
	private String hwVersion;

	public String getApiSite() {
		return apiSite;
	}

	public void setApiSite(String apiSite) {
		this.apiSite = apiSite;
	}

	public String getOpenApiUrl() {
		return openApiUrl;
	}

	public void setOpenApiUrl(String openApiUrl) {
		this.openApiUrl = openApiUrl;
	}

	public CameraType getCameraType() {
		return cameraType;
	}

	public void setCameraType(CameraType cameraType) {
		this.cameraType = cameraType;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(String httpsPort) {
		this.httpsPort = httpsPort;
	}

	public boolean isNewDevice() {
		return isNewDevice;
	}

	public void setNewDevice(boolean isNewDevice) {
		this.isNewDevice = isNewDevice;
	}

	public boolean isSignined() {
		return signined;
	}

	public void setSignined(boolean signined) {
		this.signined = signined;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public int getNetworkMode() {
		return networkMode;
	}

	public void setNetworkMode(int networkMode) {
		this.networkMode = networkMode;
	}

	public int getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(int connectionMode) {
		this.connectionMode = connectionMode;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getDcpVersion() {
		return dcpVersion;
	}

	public void setDcpVersion(String dcpVersion) {
		this.dcpVersion = dcpVersion;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public AdvancedDevice dcpDeviceToAdvancedDevice() {
		AdvancedDevice mAdvancedDevice = new AdvancedDevice();
		mAdvancedDevice.setLocalIP(ip);
		mAdvancedDevice.setDeviceName(deviceName);
		mAdvancedDevice.setDeviceModel(modelName);
		// A null or empty device number leaves the number unset. A non-numeric one throws
		// NumberFormatException.
		if (!TextUtils.isEmpty(deviceNumber))
			mAdvancedDevice.setMydlinkno(Integer.parseInt(deviceNumber));
		mAdvancedDevice.setDevicePassword(password);
		// mac must be non-null here. For example, "00:1a:2b:3c:4d:5e" becomes "001A2B3C4D5E".
		mAdvancedDevice.setMac(mac.replace(":", "").toUpperCase());
		// only DCP 2.0 devices report their own ports
		if(!"2.0".equals(this.dcpVersion)) {
			// Any version other than "2.0", including null, overwrites this object's own port
			// fields. The 80/443 values stay after the call returns.
			this.httpPort = "80";
			this.httpsPort = "443";
		}
		// Only an empty httpPort falls back to 80, which can happen just for "2.0" devices. A
		// non-numeric port throws.
		mAdvancedDevice
				.setLocalPort(!TextUtils.isEmpty(httpPort) ? Integer
						.parseInt(httpPort) : 80);
		// Slots 0 and 1 of the device info array get the HTTP and HTTPS ports as strings. They may
		// be null for a "2.0" device that reported no ports.
		mAdvancedDevice.getDeviceInfo()[0] = httpPort;
		mAdvancedDevice.getDeviceInfo()[1] = httpsPort;

		String tempStr = null;
		// Keeps the text after the first '=', so "agent= 1.2 " gives "1.2". With no '=', indexOf
		// returns -1 and the whole string is kept, trimmed.
		if (agentVersion != null)
			tempStr = agentVersion.substring(agentVersion.indexOf('=') + 1)
					.trim();
		// Without an agent version, the lookup uses "default".
		if (tempStr == null)
			tempStr = "default";
		String parameterizedInfo = ParameterizedSupportDeviceHelper
				.getLocalDeviceFeatures(modelName, hwVersion, tempStr);
		// initFeatures is skipped when the helper returns null.
		if (parameterizedInfo != null)
			mAdvancedDevice.initFeatures(parameterizedInfo);

		mAdvancedDevice.setLocalDevice(true);
		mAdvancedDevice.set_fw_uptodate(true);
		mAdvancedDevice.setOnline(true);
		// The method returns whatever genDevice gives back, so callers should use the return
		// value, not the object built above.
		mAdvancedDevice = DeviceProvider.getInstance()
				.genDevice(mAdvancedDevice);
		return mAdvancedDevice;

	}

}
