/*
 * Static helpers that turn DCP wire text into app objects and back. MAC addresses move between
 * six-byte arrays and colon-separated hex, and a parsed DCPMessage's single-letter parameters
 * become a DCPDevice. Outgoing commands get selected values Base64-encoded and an MD5 hex digest
 * computed for signing. Two helpers read the phone's own Wi-Fi MAC and its first non-loopback IPv4
 * address. No state is kept between calls; each method works only from its arguments or from
 * Android system services.
 */
package com.drarano.mydlinkbase.dcp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.drarano.mydlinkbase.util.Base64EncoderDecoder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Tool for including transfer String to byte[], or other transform from one type to another.
 */
public class DCPTool {

	/**
	 * A DCP address setting of the app (preferences "dlink"): dcp_host and dcp_port where requests
	 * go (the broadcast address and port 5978), dcp_local_port they are sent from (7859) and
	 * dcp_reply_port answers come to (5978).
	 */
	static String setting(String key, String defaultValue) {
		// While the app context is still null, the default is returned instead of reading
		// preferences, so callers always get a value.
		android.content.Context c = com.drarano.mydlinkbase.app.MydlinkApp.getAppContext();
		return c == null ? defaultValue : c.getSharedPreferences("dlink", android.content.Context.MODE_PRIVATE).getString(key, defaultValue);
	}


	/**
	 * Transform byte[] to String form.
	 * @param MAC byte[]
	 * @return String
	 */
	public static String MACBytes2String(byte[] MAC){
		String mac = null;
		String token = "";
		// Only a six-byte array is formatted; any other length leaves mac null, and the caller
		// receives null.
		if(MAC.length == 6){
			// Each byte is masked to 0..255 and padded to two hex digits, so bytes {0x0A, 0xFF,
			// ...} give "0a:ff:...".
			token = (MAC[0] & 0x000000FF) > 15 ? Integer.toHexString((MAC[0] & 0x000000FF)) : "0" + Integer.toHexString((MAC[0] & 0x000000FF));
			for(int i = 1; i < MAC.length; i++){		
				token += (MAC[i] & 0x000000FF) > 15 ? ":" + Integer.toHexString((MAC[i] & 0x000000FF)) : ":0" + Integer.toHexString((MAC[i] & 0x000000FF));
			}
			mac = token.toLowerCase();
		}
		return mac;
	}
	
	/**
	 * Transform String Type to byte[].
	 * @param MAC String
	 * @return byte[]
	 */
	public static byte[] MACString2Bytes(String MAC){
		byte[] mac = new byte[6];
		StringTokenizer st = new StringTokenizer(MAC, ":");
		// Exactly six colon-separated tokens are required, otherwise null is returned. Each token
		// is read as hex, so "0a:1b:2c:3d:4e:5f" gives 0x0a..0x5f and "ff" wraps to the byte -1. A
		// non-hex token throws NumberFormatException.
		if(st.countTokens() == 6){
			int index = 0;
			while(st.hasMoreTokens()){
				mac[index] = (byte)Integer.valueOf(st.nextToken(), 16).intValue();
				index++;
			}
		}else{
			mac = null;
		}
		return mac;
	}
		
	
	/**
	 * Convert from DCPMessage to DCPDevice
	 * @param dcpMessage
	 * @return
	 */
	public static DCPDevice tranMsgToDevice(DCPMessage dcpMessage)
	{
		// A field is copied only when its key is present and non-empty; otherwise the DCPDevice
		// default stays. The exception is the DCP version, which falls back to "1.0". W, G and C
		// are parsed as integers, so a non-numeric value throws NumberFormatException.
		HashMap<String, String> message = dcpMessage.getParams();
		DCPDevice dcpDevice = new DCPDevice();
		String modelName = message.get("D");
		if(null != modelName && !"".equals(modelName)){
			dcpDevice.setModelName(modelName.trim());			
		} 
		if(message.get("W") != null && !"".equals(message.get("W"))){
			int connectionMode = Integer.parseInt(message.get("W").trim());
			dcpDevice.setConnectionMode(connectionMode);
		}
		String agentVersion = message.get("V");
		if(null != agentVersion && !"".equals(agentVersion)){
			dcpDevice.setAgentVersion(agentVersion.trim());			
		}
		if(message.get("G") != null && !"".equals(message.get("G"))){
			int isRegister = Integer.parseInt(message.get("G").trim());
			// Only the value 1 means registered; any other number, such as 0 or 2, stores false.
			boolean registered = false;
			if(isRegister == 1)
				registered = true;
			dcpDevice.setRegistered(registered);
		}
		if(message.get("C") != null && !"".equals(message.get("C"))){
			int networkMode = Integer.parseInt(message.get("C").trim());
			dcpDevice.setNetworkMode(networkMode);
		}
		String dcpVersion = "1.0";
		if(message.get("P") != null && !"".equals(message.get("P"))){
			dcpVersion = message.get("P").trim();
		}
		dcpDevice.setDcpVersion(dcpVersion);
		String mac = message.get("M");
		// M is trimmed before the emptiness check, so a MAC made only of spaces is not stored.
		if(!TextUtils.isEmpty(mac.trim())){
			dcpDevice.setMac(mac.trim());
		}
		String ip = message.get("I");
		if(null != ip && !"".equals(ip)){
			dcpDevice.setIp(ip.trim());
		}
		if(message.get("N") != null && !"".equals(message.get("N"))){
			// The device name arrives Base64-encoded and is stored decoded. F and H below are
			// stored as received, without trimming.
			Base64EncoderDecoder base64 = new Base64EncoderDecoder();
			String deviceName = base64.decode(message.get("N"));
			dcpDevice.setDeviceName(deviceName);
		}
		if(message.get("F") != null && !"".equals(message.get("F"))){
			dcpDevice.setFirmware(message.get("F"));
		}
		if(message.get("H") != null && !"".equals(message.get("H"))){
			dcpDevice.setHwVersion(message.get("H"));
		}
		return dcpDevice;
	}
	
	/**
	 * Returns the MD5 digest of the string's bytes in the platform default charset as 32 lowercase
	 * hex characters. A null input, or any exception, yields the empty string.
	 */
	public static String md5(String s) 
	{ 
		String sRet = ""; 
		try 
		{ 
			if(s != null){
				MessageDigest messageDigest = MessageDigest.getInstance("MD5"); 
				messageDigest.update(s.getBytes()); 
				byte[] m = messageDigest.digest(); 
				StringBuffer sb=new StringBuffer();
				for(int i = 0; i < m.length; i++){
					int temp = m[i]&0xFF;
					// Values below 0x10 get a leading zero, so every byte adds exactly two
					// characters; 0x07 becomes "07", not "7".
					if (temp < 0x10) {
						sb.append('0');
					}
					sb.append(Integer.toHexString(temp));
				}
				sRet = sb.toString();
			}
		} 
		catch(Exception e) 
		{ 
			e.printStackTrace(); 
		}
		return sRet; 
	}
	
	/**
	 * Encode command
	 * @param cmd
	 * @return
	 */
	public static String encodeCmd(String cmd)
	{
		String result = "";
		Base64EncoderDecoder base64 = new Base64EncoderDecoder();
			// Fields whose key is P, 7, 8, 11 or 18 have their value Base64-encoded while the key
			// stays plain, so "P=abc" becomes "P=" plus the encoding of "abc". Trailing empty
			// fields are dropped by split, so a trailing ";" is lost when the fields are rejoined.
			String[] params = cmd.split(";");
			for(int i = 0; i < params.length; i++){
				if(params[i].startsWith("P=")){
					params[i] = "P=" + base64.encode(params[i].substring(2, params[i].length()));
				}
				if(params[i].startsWith("7=")){
					params[i] = "7=" + base64.encode(params[i].substring(2, params[i].length()));
				}
				if(params[i].startsWith("8=")){
					params[i] = "8=" + base64.encode(params[i].substring(2, params[i].length()));
				}
				if(params[i].startsWith("11=")){
					params[i] = "11=" + base64.encode(params[i].substring(3, params[i].length()));
				}
				if(params[i].startsWith("18=")){
					params[i] = "18=" + base64.encode(params[i].substring(3, params[i].length()));
				}
			}
			// Rejoins the fields with ";" in their original order.
			for(int i = 0; i < params.length; i++){
				if(i == 0){
					result = params[i];
				}else{
					result = result + ";" + params[i];
				}
			}

		return result;
	}
	
	/**
	 * Get local MAC address
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context)
	{
		// Returns the MAC that WifiManager reports for the current connection.
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/**
	 * Get the first non-loopback IPv4 address
	 */
	public static String getPsdnIp()
	{
		try
		{
			// Walks every interface and address in enumeration order and returns the first IPv4
			// address that is not loopback; IPv6 addresses are skipped. An exception, or no match,
			// yields the empty string.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address)
					{
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex)
		{
		}
		return "";
	}
	
}
