package com.drarano.mydlinkbase.entity;

import java.io.Serializable;

/** One Wi-Fi network: as a camera's site survey lists it, or as the user sets it for a device. */
public class WirelessInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ssid;
	private String password;
	private String mode;
	private String security;
	private String encryption;
	private String encryption_nipca;
	private String auth;
	private int signal;

	public String getSsid() { return ssid; }
	public void setSsid(String ssid) { this.ssid = ssid; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public String getSecurity() { return security; }
	public void setSecurity(String security) { this.security = security; }
	public String getEncryption() { return encryption; }
	public void setEncryption(String encryption) { this.encryption = encryption; }
	public String getEncryption_nipca() { return encryption_nipca; }
	public void setEncryption_nipca(String encryption) { this.encryption_nipca = encryption; }
	public String getAuth() { return auth; }
	public void setAuth(String auth) { this.auth = auth; }
	public int getSignal() { return signal; }
	public void setSignal(int signal) { this.signal = signal; }

	/**
	 * The DCP network command (class 3) that puts a LAN device on this network: DHCP on, then mode,
	 * SSID, security, encryption and key, text fields in Base64. (The field numbers after 0 are this
	 * line's own; no device documentation was at hand.)
	 */
	public String getWirelessSetupCommand() {
		return "0=1;1=" + mode + ";2=" + b64(ssid) + ";3=" + security + ";4=" + encryption + ";5=" + b64(password);
	}

	private static String b64(String text) {
		return text == null ? "" : android.util.Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
	}
}
