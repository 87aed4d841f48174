/*
 * Holds one shared, in-memory copy of a router's configuration, split into sections: network,
 * internet, 2.4 GHz and 5 GHz wireless, MAC filter, wireless access list, DHCP clients, admin,
 * port forwarding, email, log options, DNS queries and triggered events. Each section is filled by
 * an update method that parses an XML string into one of three stores: a fixed-size string array
 * indexed by enum ordinals, a map keyed by tag name, or an entry object built from parallel
 * vectors. Setters edit those values and raise a per-section changed flag, and the name-value-pair
 * builders turn the current values into form fields to post back. saveSettings snapshots the
 * editable sections and resetSettings restores them, so saveSettings has to run first. All state
 * lives on the single object returned by Instance().
 */
package com.drarano.mydlinkbase.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.mydlinkbase.util.Loger;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouterSettings
{
	/**
	 * The one shared object, created on the first call to Instance().
	 */
	private static RouterSettings _self;

	/**
	 * Read by checkFirstChange to reach shared preferences, so setCurrentContext must run before
	 * any setter that calls checkFirstChange.
	 */
	private Context context;

	private AdvancedDevice router;
	
	//config status start
	private boolean networkChanged;
	/**
	 * Flags are cleared together by clearSettingsChanged, and most section update methods clear
	 * their own flag before parsing; updateMacFilter and updateWlanAcl leave theirs as they are.
	 */
	private boolean internetChanged;
	private boolean wirelessChanged;
	private boolean macFilterChanged;
	private boolean wlanAclChanged;
	private boolean adminChanged;
	private boolean portForwardingChanged;
	private boolean emailChanged;
	private boolean logOptChanged;
	private boolean wireless5gChanged;
	//config status end
	
	private String[] networkFields;
	/**
	 * One slot per InternetFields constant before the trailing count, filled by position by
	 * parseXML.
	 */
	private String[] internetFields;	// 6
	/**
	 * Keyed by the tag names that WirelessFields.getName returns; holds whatever tags the last
	 * parse met, because the map is never cleared before a parse.
	 */
	private HashMap<String,String> wirelessFieldsMap;	// 18
	private HashMap<String,String> wireless5gFieldsMap;
	/**
	 * Replaced in place by parseMacFilterXML; saveSettings and resetSettings swap in cloned
	 * copies.
	 */
	private MacFilterEntry macFilterFields;
	private WlanAclEntry wlanAclFields;
	/**
	 * A flat table of MAX_DHCPCLIENT_NUM entries with six fields each, 253 * 6 = 1518 slots, where
	 * field f of entry n sits at n * 6 + f.
	 */
	private String[] dhcpClientFields;	
	private static final int MAX_DHCPCLIENT_NUM = 253;
	// one entry has 6 fields
	private String[] portForwardingFields;
	/**
	 * 24 entries of six fields give portForwardingFields 144 slots; MAX_DHCPCLIENT_NUM and
	 * MAX_MACFILTER_NUM are both 253.
	 */
	private static final int MAX_PORTFORWARDING_NUM = 24;
	private static final int MAX_MACFILTER_NUM = 253;
	/**
	 * getWlanAclNameValuePair pads the posted form out to this many slots.
	 */
	private static final int MAX_WLANACL_NUM=25;
	private String[] adminFields;
	private String[] emailFields;
	private String[] logOptFields;
	/**
	 * One entry per distinct MAC, matched without regard to case, each holding DNS names in the
	 * order they were parsed.
	 */
	private Vector<DnsQueryEntry> dnsQueryFields;
	private TriggedEventHistoryEntry triggedEventHistoryFields;

	//for save and reboot
	private String staType;
	/**
	 * Only stored and returned here; the apply and save-and-reboot builders post their own literal
	 * values instead of these.
	 */
	private String staReboot;
	
	//for emailService
	private String emailService;
	public String getEmailService() {
		return emailService;
	}
	public void setEmailService(String emailService) {
		this.emailService = emailService;
	}
	//backup start
	private String[] networkFields_backup;
	/**
	 * Filled only by saveSettings. The internet, DHCP client, DNS query and event history data
	 * have no backup, and resetSettings leaves them as they are.
	 */
	private HashMap<String,String> wirelessFieldsMap_backup;	// 18
	private HashMap<String,String> wireless5gFieldsMap_backup;	// 18
	private MacFilterEntry macFilterFields_backup;
	private WlanAclEntry wlanAclFields_backup;
	private String[] adminFields_backup;
	private String[] portForwardingFields_backup;
	private String[] emailFields_backup;
	private String[] logOptFields_backup;
	//backup end

	public static RouterSettings Instance()
	{
		// The object is built on the first call, and every later call returns it, so all callers
		// read and edit the same fields.
		if ( _self == null )
			_self = new RouterSettings();
		return _self;
	}

	/**
	 * Must be set before the first setter that calls checkFirstChange, which reads preferences
	 * through this context.
	 */
	public void setCurrentContext(Context c) {
		context = c;
	}

	public Context getCurrentContext() {
		return context;
	}

	public void setRouter(AdvancedDevice r) {
		router = r;
	}

	public AdvancedDevice getRouter() {
		return router;
	}

	/**
	 * Uses the non-short-circuit | so every flag is read. It is true if any section has unposted
	 * edits, and checkFirstChange relies on it being false to spot the first edit.
	 */
	public boolean getSettingsChanged() {
		return
			networkChanged |
			internetChanged |
			wirelessChanged |
			wireless5gChanged |
			macFilterChanged |
			wlanAclChanged |
			adminChanged |
			portForwardingChanged |
			emailChanged |
			logOptChanged;
	}
	
	/**
	 * Same as getSettingsChanged but without the MAC filter and wireless ACL flags, which
	 * getConnSusListChanged reports on their own, so callers can tell access-list edits apart from
	 * the rest.
	 */
	public boolean getSetChangedEcptConnSusList() {
		return
			networkChanged |
			internetChanged |
			wirelessChanged |
			wireless5gChanged|
			adminChanged |
			portForwardingChanged |
			emailChanged |
			logOptChanged;
	}
	
	public boolean getConnSusListChanged() {
		return
			macFilterChanged |
			wlanAclChanged;
	}

	/**
	 * Index i across addr, hostname and enable describes one filtered device, and enableMacFilter
	 * is the list-wide switch. The add, set and remove methods touch all three vectors together to
	 * keep their lengths equal.
	 */
	public class MacFilterEntry
	{
		String enableMacFilter;
		Vector<String> addr;
		Vector<String> hostname;
		Vector<String> enable;
		MacFilterEntry() {
			enableMacFilter = "0";
			addr = new Vector<String>();
			hostname = new Vector<String>();
			enable = new Vector<String>();
		}
		/**
		 * Copies each vector so that adding to or removing from the copy's lists leaves the
		 * original's lists unchanged; the strings inside are shared, which is harmless because
		 * strings are immutable.
		 */
		@Override
		protected MacFilterEntry clone()  {
			MacFilterEntry newClone = new MacFilterEntry();
			newClone.addr = (Vector<String>) addr.clone();
			newClone.hostname = (Vector<String>) hostname.clone();
			newClone.enable= (Vector<String>) enable.clone();
			newClone.enableMacFilter= enableMacFilter;
			return newClone;
		}
	}

	/**
	 * Parallel vectors like MacFilterEntry, with mode as the list-wide setting. setWlanAcl,
	 * addWlanAcl and removeWlanAcl touch only addr and enable, so hostname is filled only by
	 * parseWlanAclXML and can differ in length.
	 */
	public class WlanAclEntry
	{
		String mode;
		Vector<String> addr;
		Vector<String> enable;
        Vector<String> hostname;
		
		WlanAclEntry() {
			mode = "0";
			addr = new Vector<String>();
            hostname=new Vector<String>();
			enable = new Vector<String>();
		}
		@Override
		protected WlanAclEntry clone()  {
			WlanAclEntry newClone = new WlanAclEntry();
			newClone.addr = (Vector<String>) addr.clone();
			newClone.enable= (Vector<String>) enable.clone();
			newClone.hostname = (Vector<String>) hostname.clone();
			newClone.mode= mode;
			return newClone;
		}
	}

	/**
	 * Clears the flags only; the values stay. Used by the constructor and by resetSettings.
	 */
	public void clearSettingsChanged() {
		networkChanged = false;
		internetChanged = false;
		wirelessChanged = false;
		wireless5gChanged = false;
		macFilterChanged = false;
		wlanAclChanged = false;
		adminChanged = false;
		portForwardingChanged = false;
		emailChanged = false;
		logOptChanged = false;
	}

	/**
	 * Arrays and maps are cloned shallowly, which is enough because their elements are immutable
	 * strings, and the entry objects use their own clone. The snapshot must be taken after the
	 * sections hold data, because cloning a null section array or map fails.
	 */
	public void saveSettings() {
		networkFields_backup = networkFields.clone();
		wirelessFieldsMap_backup = (HashMap<String, String>) wirelessFieldsMap.clone();
		wireless5gFieldsMap_backup = (HashMap<String, String>) wireless5gFieldsMap.clone();
		macFilterFields_backup = macFilterFields.clone();
		wlanAclFields_backup = wlanAclFields.clone();
		adminFields_backup = adminFields.clone();
		portForwardingFields_backup = portForwardingFields.clone();
		emailFields_backup = emailFields.clone();
		logOptFields_backup = logOptFields.clone();
	}

	/**
	 * Clears the flags first, then clones each backup back rather than assigning it, so the backup
	 * stays untouched and can serve later resets too. saveSettings must have run before, or the
	 * null backups throw.
	 */
	public void resetSettings() {
		clearSettingsChanged();
		networkFields = networkFields_backup.clone();
		wirelessFieldsMap = (HashMap<String, String>) wirelessFieldsMap_backup.clone();
		wireless5gFieldsMap = (HashMap<String, String>) wireless5gFieldsMap_backup.clone();
		macFilterFields = macFilterFields_backup.clone();
		wlanAclFields=wlanAclFields_backup.clone();
		adminFields = adminFields_backup.clone();
		portForwardingFields = portForwardingFields_backup.clone();
		emailFields = emailFields_backup.clone();
		logOptFields = logOptFields_backup.clone();
	}

	public void setStaType(String type)
	{
		staType = type;
	}
	
	public void setStaReboot(String reboot) 
	{
		staReboot = reboot;
	}
	
	public String getStaType()
	{
		return staType;
	}
	
	public String getStaReboot()
	{
		return staReboot;
	}

	//Network
	public enum NetworkFields {
		/**
		 * parseXML fills slots by position, so these constants must follow the order of values in
		 * the network XML. The last constant only gives the count, here 9.
		 */
		ROUTER_NAME,
		ROUTER_MODEL,
		LAN_NETWROK_ADDRESS,
		DHCP_SERVER_ENABLED,
		ROUTER_MAC,
		ROUTER_VER,
		ROUTER_TIME,
		ROUTER_LAN,
		ROUTER_WIRELESS,
		NETWORK_FIELDS_COUNT
	}

	/**
	 * Clears the flag and then refills networkFields in document order. The result is parseXML's,
	 * which is true even when parsing failed.
	 */
	public boolean updateNetwork(String config) {
		networkChanged = false;
		return parseXML(config, NetworkFields.NETWORK_FIELDS_COUNT.ordinal(), networkFields);
	}

	/**
	 * Posts only the LAN address and the DHCP server switch, plus settingsChanged=1; the other
	 * network values are only displayed.
	 */
	public void getNetworkNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("config.lan_network_address", networkFields[NetworkFields.LAN_NETWROK_ADDRESS.ordinal()]));
		nvp.add(new BasicNameValuePair("config.dhcp_server_enabled", networkFields[NetworkFields.DHCP_SERVER_ENABLED.ordinal()]));
	}

	public String getNetworkField(NetworkFields n) {
		return networkFields[n.ordinal()];
	}

	public void setNetworkField(NetworkFields n, String s) {
		// checkFirstChange must run before the flag is set, because it looks for the state in
		// which nothing has been changed yet. Each of the other checked setters follows the same
		// order.
		checkFirstChange();
		networkChanged = true;
		networkFields[n.ordinal()] = s;
	}

	public boolean getNetworkChanged() {
		return networkChanged;
	}

	//Internet
	public enum InternetFields {
		/**
		 * Position order of the internet XML values; the trailing constant gives the count, 6.
		 */
		IP_ADDRESS,
		DNS,
		MAC,
		WAN_MODE,
		DOWN_VALUE,
		UP_VALUE,
		INTERNET_FIELDS_COUNT
	}

	public boolean updateInternet(String config)
	{
		internetChanged = false;
		return parseXML(config, InternetFields.INTERNET_FIELDS_COUNT.ordinal(), internetFields);
	}

	/**
	 * Only empties the list, so a post built from it carries no internet fields.
	 */
	public void getInternetNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
	}
	public String getInternetField(InternetFields i) {
		return internetFields[i.ordinal()];
	}

	public void setInternetField(InternetFields i, String s) {
		checkFirstChange();
		internetChanged = true;
		internetFields[i.ordinal()] = s;
	}

	public boolean getInternetChanged() {
		return internetChanged;
	}

	//wireless
	public enum WirelessFields {
		/**
		 * Each constant carries the XML tag name used as its map key. Unlike the array sections,
		 * the order of the constants has no effect on parsing.
		 */
		WIRELESS_STA("Wireless_sta"),
		DNS("dns"),
		F_AUTO_CHANNEL("f_auto_channel"),
		SSID("ssid"),
		CHANNEL("channel"),
		MAC("mac"),
		F_AUTHENTICATION("f_authentication"),
		F_WEP_AUTH_TYPE("f_wep_auth_type"),
		CIPHER_TYPE("cipher_type"),
		F_WEP_LEN("f_wep_len"),
		F_WEP_FORMAT("f_wep_format"),
		F_WEP_DEF_KEY("f_wep_def_key"),
		F_WEP("f_wep"),
		F_WPS_PSK("f_wps_psk"),
		F_WPA_PSK_TYPE("f_wpa_psk_type"),
		F_RADIUS_IP1("f_radius_ip1"),
		F_RADIUS_PORT1("f_radius_port1"),
		F_RADIUS_SECRET1("f_radius_secret1");
		private final String name;
		WirelessFields(String name) {
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
	}
	/**
	 * The same tag names as WirelessFields, used against the 5 GHz map.
	 */
	public enum Wireless5gFields {
		WIRELESS_STA("Wireless_sta"),
		DNS("dns"),
		F_AUTO_CHANNEL("f_auto_channel"),
		SSID("ssid"),
		CHANNEL("channel"),
		MAC("mac"),
		F_AUTHENTICATION("f_authentication"),
		F_WEP_AUTH_TYPE("f_wep_auth_type"),
		CIPHER_TYPE("cipher_type"),
		F_WEP_LEN("f_wep_len"),
		F_WEP_FORMAT("f_wep_format"),
		F_WEP_DEF_KEY("f_wep_def_key"),
		F_WEP("f_wep"),
		F_WPS_PSK("f_wps_psk"),
		F_WPA_PSK_TYPE("f_wpa_psk_type"),
		F_RADIUS_IP1("f_radius_ip1"),
		F_RADIUS_PORT1("f_radius_port1"),
		F_RADIUS_SECRET1("f_radius_secret1");
		private final String name;
		Wireless5gFields(String name) {
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
	}

	private String decodeRouterSSID(String input){
		// escape XML special characters inside the <ssid> content
		String decodeSSID = input;
		String SSID_src = "";
		String SSID_dst = "";
		int ssid1 = 0;
		int ssid2 = 0;
		// Takes the text between the first "<ssid>" and the last "</ssid>". Both tags must be
		// present: without them the substring bounds are invalid and substring throws.
		ssid1 = decodeSSID.indexOf("<ssid>") + ("<ssid>").length();
		ssid2 = decodeSSID.lastIndexOf("</ssid>");
		SSID_src = decodeSSID.substring(ssid1, ssid2);
		// Escapes XML special characters in the SSID and then replaces that raw text in the whole
		// string. For example, an SSID of a<b becomes a&lt;b, which the parser reads back as a<b.
		SSID_dst = SSID_src.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		if (decodeSSID != null)
			decodeSSID = decodeSSID.replace(SSID_src, SSID_dst);
		return decodeSSID;
	}
	
	/**
	 * devModel is not used here. The map is not cleared first, so keys from an earlier parse
	 * survive unless the new XML overwrites them.
	 */
	public boolean updateWireless(String config,String devModel) {
		wirelessChanged = false;
		Loger.d("updateWireless 24g config received");
		// Line breaks and tabs are removed so that whitespace between tags does not reach
		// parseXMLForMap as text.
		String newConfig=config.replaceAll("\r\n","");
		newConfig=newConfig.replaceAll("\n","");
		newConfig=newConfig.replaceAll("\t","");
		// &, ' and " are escaped throughout so values containing them can be parsed; < and > are
		// escaped only inside the SSID, by decodeRouterSSID.
		newConfig=newConfig.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;");
		String decodeSSID = decodeRouterSSID(newConfig);
		return parseXMLForMap(decodeSSID, wirelessFieldsMap);
	}
	
	/**
	 * Same steps as updateWireless, writing into wireless5gFieldsMap and clearing the 5 GHz flag.
	 */
	public boolean updateWireless5g(String config,String devModel) {
		wireless5gChanged = false;
		Loger.d("updateWireless 5g config received");
		String newConfig=config.replaceAll("\r\n","");
		newConfig=newConfig.replaceAll("\n","");
		newConfig=newConfig.replaceAll("\t","");
		newConfig=newConfig.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;");
		String decodeSSID = decodeRouterSSID(newConfig);
		return parseXMLForMap(decodeSSID, wireless5gFieldsMap);
	}

	/**
	 * Map values come through unchanged and may be null when their tag was missing from the last
	 * parse. f_ap_hidden, f_wep_auth_type and f_wep_format are sent as fixed values.
	 */
	public void getWirelessNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("f_enable", wirelessFieldsMap.get(WirelessFields.WIRELESS_STA.getName())));

		nvp.add(new BasicNameValuePair("f_channel", wirelessFieldsMap.get(WirelessFields.CHANNEL.getName())));
		nvp.add(new BasicNameValuePair("f_auto_channel", wirelessFieldsMap.get(WirelessFields.F_AUTO_CHANNEL.getName())));
		nvp.add(new BasicNameValuePair("f_ap_hidden", "0"));
		nvp.add(new BasicNameValuePair("f_ssid", wirelessFieldsMap.get(WirelessFields.SSID.getName())));
		nvp.add(new BasicNameValuePair("f_authentication", wirelessFieldsMap.get(WirelessFields.F_AUTHENTICATION.getName())));
		nvp.add(new BasicNameValuePair("f_wep_auth_type", "1"));		// string 1
		String cipherStr = wirelessFieldsMap.get(WirelessFields.CIPHER_TYPE.getName());
		// Any value other than "1", "2" or "3", null included, is posted as "3". For example, a
		// stored "0" is sent as "3".
		if (cipherStr == null ||
				!(cipherStr.equals("1")
						|| cipherStr.equals("2")
						|| cipherStr.equals("3")
						)) {
			cipherStr = "3";
		}
		nvp.add(new BasicNameValuePair("f_cipher", cipherStr));
		nvp.add(new BasicNameValuePair("f_wep_len", wirelessFieldsMap.get(WirelessFields.F_WEP_LEN.getName())));
		nvp.add(new BasicNameValuePair("f_wep_format", "1"));
		nvp.add(new BasicNameValuePair("f_wep_def_key", wirelessFieldsMap.get(WirelessFields.F_WEP_DEF_KEY.getName())));
		nvp.add(new BasicNameValuePair("f_wep", wirelessFieldsMap.get(WirelessFields.F_WEP.getName())));
		nvp.add(new BasicNameValuePair("f_wpa_psk", wirelessFieldsMap.get(WirelessFields.F_WPS_PSK.getName())));
		String type = wirelessFieldsMap.get(WirelessFields.F_WPA_PSK_TYPE.getName());
		// Only "1" is kept; null or any other value, such as "0" or "3", is posted as "2".
		if(type==null){
			type="2";
		}else {
			if(type.equals("1"))
				type="1";
			else 
				type="2";
		}
		nvp.add(new BasicNameValuePair("f_wpa_psk_type", type));
		nvp.add(new BasicNameValuePair("f_radius_ip1", wirelessFieldsMap.get(WirelessFields.F_RADIUS_IP1.getName())));
		nvp.add(new BasicNameValuePair("f_radius_port1", wirelessFieldsMap.get(WirelessFields.F_RADIUS_PORT1.getName())));
		nvp.add(new BasicNameValuePair("f_radius_secret1", wirelessFieldsMap.get(WirelessFields.F_RADIUS_SECRET1.getName())));
	}
	
	/**
	 * Builds the same form fields as getWirelessNameValuePair, from the 5 GHz map.
	 */
	public void getWireless5gNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("f_enable", wireless5gFieldsMap.get(Wireless5gFields.WIRELESS_STA.getName())));
		nvp.add(new BasicNameValuePair("f_channel", wireless5gFieldsMap.get(Wireless5gFields.CHANNEL.getName())));
		nvp.add(new BasicNameValuePair("f_auto_channel", wireless5gFieldsMap.get(Wireless5gFields.F_AUTO_CHANNEL.getName())));
		nvp.add(new BasicNameValuePair("f_ap_hidden", "0"));
		nvp.add(new BasicNameValuePair("f_ssid", wireless5gFieldsMap.get(Wireless5gFields.SSID.getName())));
		nvp.add(new BasicNameValuePair("f_authentication", wireless5gFieldsMap.get(Wireless5gFields.F_AUTHENTICATION.getName())));
		nvp.add(new BasicNameValuePair("f_wep_auth_type", "1"));		// string 1
		// This looks up the key through WirelessFields, but the tag name "cipher_type" is the same
		// in Wireless5gFields, so it reads the 5 GHz map's own entry.
		String cipherStr = wireless5gFieldsMap.get(WirelessFields.CIPHER_TYPE.getName());
		if (cipherStr == null ||
				!(cipherStr.equals("1")
						|| cipherStr.equals("2")
						|| cipherStr.equals("3")
				)) {
			cipherStr = "3";
		}
		nvp.add(new BasicNameValuePair("f_cipher", cipherStr));
		nvp.add(new BasicNameValuePair("f_wep_len", wireless5gFieldsMap.get(Wireless5gFields.F_WEP_LEN.getName())));
		nvp.add(new BasicNameValuePair("f_wep_format", "1"));
		nvp.add(new BasicNameValuePair("f_wep_def_key", wireless5gFieldsMap.get(Wireless5gFields.F_WEP_DEF_KEY.getName())));
		nvp.add(new BasicNameValuePair("f_wep", wireless5gFieldsMap.get(Wireless5gFields.F_WEP.getName())));
		nvp.add(new BasicNameValuePair("f_wpa_psk", wireless5gFieldsMap.get(Wireless5gFields.F_WPS_PSK.getName())));
		String type = wireless5gFieldsMap.get(Wireless5gFields.F_WPA_PSK_TYPE.getName());
		if(type==null)
		{
			type="2";
		}else {
			if(type.equals("1"))
				type="1";
			else 
				type="2";
		}
		nvp.add(new BasicNameValuePair("f_wpa_psk_type", type));
		nvp.add(new BasicNameValuePair("f_radius_ip1", wireless5gFieldsMap.get(Wireless5gFields.F_RADIUS_IP1.getName())));
		nvp.add(new BasicNameValuePair("f_radius_port1", wireless5gFieldsMap.get(Wireless5gFields.F_RADIUS_PORT1.getName())));
		nvp.add(new BasicNameValuePair("f_radius_secret1", wireless5gFieldsMap.get(Wireless5gFields.F_RADIUS_SECRET1.getName())));
	}

	/**
	 * Returns null when the last parse did not contain this tag.
	 */
	public String getWirelessField(WirelessFields w) {
		String field = wirelessFieldsMap.get(w.getName());
		return field;
	}
	
	public String getWireless5gField(Wireless5gFields w) {
		String field = wireless5gFieldsMap.get(w.getName());
		return field;
	}

	/**
	 * Adds the key if it is absent, so a setter can create a tag that the router's XML did not
	 * send.
	 */
	public void setWirelessField(WirelessFields w, String s) {
		checkFirstChange();
		wirelessChanged = true;
		wirelessFieldsMap.put(w.getName(), s);
	}
	
	public void setWireless5gField(Wireless5gFields w, String s) {
		checkFirstChange();
		wireless5gChanged = true;
		wireless5gFieldsMap.put(w.getName(), s);
	}

	public boolean getWirelessChanged() {
		return wirelessChanged;
	}
	
	public boolean getWireless5gChanged() {
		return wireless5gChanged;
	}

	//dhcpClient
	public enum DhcpClientFields {
		/**
		 * Field order inside one DHCP client entry. The six fields match the step used by every
		 * index calculation on dhcpClientFields.
		 */
		IP_ADDRESS,
		MAC,
		HOST_NAME,
		SECONDS_REMAINING,
		IS_RESERVATION,
		LEARNED_BY,
		DHCPCLIENT_FIELDS_COUNT
	}

	/**
	 * Every slot is first set to the "" literal, so a shorter list does not keep stale entries
	 * from a longer earlier one, and getDhcpclientNumber can find where the list ends. This
	 * section has no changed flag.
	 */
	public boolean updateDhcpClients(String config) {
		int len = DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() * MAX_DHCPCLIENT_NUM;
		// clean array
		for (int i = 0; i < len; i++) {
			dhcpClientFields[i] = "";
		}
		return parseXML(config, DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() * MAX_DHCPCLIENT_NUM, dhcpClientFields);
	}

	/**
	 * Steps six slots at a time, checking only each entry's IP slot, and stops at the first one
	 * still holding the "" blank written by updateDhcpClients. With three clients it stops at i =
	 * 18 and returns 18 / 6 = 3; a full table returns 253.
	 */
	public int getDhcpclientNumber() {
		int i = 0;
		int len = DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() * MAX_DHCPCLIENT_NUM;
		// only the first field of each entry is checked
		for (i = 0; i < len; i += DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal()) {
			if (dhcpClientFields[i] == "") break;
		}
		return i / DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal();
	}

	/**
	 * Index is 6 * order + field; for example, order 2 and HOST_NAME (ordinal 2) give slot 14.
	 */
	public String getDhcpclientField(DhcpClientFields d, int order) {
		int index = DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() * order + d.ordinal();
		return dhcpClientFields[index];
	}

	//macFilter
	public boolean updateMacFilter(String config) {
		// Replaces the lists from the XML but leaves macFilterChanged as it is.
		return parseMacFilterXML(config);
	}


	/**
	 * macFltMode is posted as "2", where the wireless ACL form uses "1". The list-wide
	 * enableMacFilter value is not posted. hostname and enable are read at each addr index, so
	 * both vectors must be at least as long as addr.
	 */
	public void getMacFilterNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("macFltMode", "2"));
		for(int macNum=0; macNum < getMacFilterNumber(); macNum++) {
			String entry_emable_str = "entry_enable_" + Integer.toString(macNum);
			String mac_str = "mac_"+ Integer.toString(macNum);
			String mac_hostname_str = "mac_hostname_" + Integer.toString(macNum);
			String sched_name_str = "sched_name_" + Integer.toString(macNum);
			
			// The MAC is posted without colons: 00:11:22:33:44:55 becomes 001122334455.
			String tempMac = macFilterFields.addr.elementAt(macNum).replace(":", "");
			
			
			nvp.add(new BasicNameValuePair(entry_emable_str, macFilterFields.enable.elementAt(macNum)));
			nvp.add(new BasicNameValuePair(mac_str, tempMac));
			nvp.add(new BasicNameValuePair(mac_hostname_str, macFilterFields.hostname.elementAt(macNum)));
			nvp.add(new BasicNameValuePair(sched_name_str, "Always"));
		}
	}
	public int getMacFilterNumber() {
		return macFilterFields.addr.size();
	}
	public int getMaxMacFilterNumber() {
		return MAX_MACFILTER_NUM;
	}

	public String getEnableMacFilter() {
		return macFilterFields.enableMacFilter;
	}

	/**
	 * Sets the flag without calling checkFirstChange, unlike the array and map setters. The MAC
	 * filter and wireless ACL setters behave the same way.
	 */
	public void setEnableMacFilter(String s) {
		macFilterChanged = true;
		macFilterFields.enableMacFilter = s;
	}

	public String getMacFilterAddr(int order) {
		return macFilterFields.addr.elementAt(order);
	}

	public String getMacFilterHostname(int order) {
		return macFilterFields.hostname.elementAt(order);
	}

	public String getMacFilterEnable(int order) {
		return macFilterFields.enable.elementAt(order);
	}

	/**
	 * An order at or past the end appends, so order 10 on a three-entry list becomes index 3.
	 * Otherwise all three vectors are overwritten at that index, and a negative order makes
	 * Vector.set throw.
	 */
	public void setMacFilter(int order, String addr, String hostname, String enable) {
		macFilterChanged = true;
		if ( order >= macFilterFields.addr.size() ) {
			macFilterFields.addr.add(addr);
			macFilterFields.hostname.add(hostname);
			macFilterFields.enable.add(enable);
		}
		else {
			macFilterFields.addr.set(order, addr);
			macFilterFields.hostname.set(order, hostname);
			macFilterFields.enable.set(order, enable);
		}

	}

	/**
	 * Appends without checking MAX_MACFILTER_NUM.
	 */
	public void addMacFilter(String addr, String hostname, String enable) {
		macFilterChanged = true;
		macFilterFields.addr.add(addr);
		macFilterFields.hostname.add(hostname);
		macFilterFields.enable.add(enable);
	}

	/**
	 * addToDhcpFields must run before the removals because it reads the entry at order. After
	 * removal, later entries shift down by one index.
	 */
	public void removeMacFilter(int order) {
		macFilterChanged = true;
		addToDhcpFields(order);
		macFilterFields.addr.remove(order);
		macFilterFields.hostname.remove(order);
		macFilterFields.enable.remove(order);
	}
	
	/**
	 * Puts the device dropped from the filter back into the DHCP client table, unless its MAC is
	 * already listed there or in the unwelcome list. It writes into the slots right after the last
	 * entry counted by getDhcpclientNumber.
	 */
	public void addToDhcpFields(int order) {
		String newMacFltAddr=macFilterFields.addr.get(order);
		String newMacFltHostName=macFilterFields.hostname.get(order);
		if (!isExistInDhcpField(newMacFltAddr) && !isExistedInUnwelcome(newMacFltAddr)) {
			int index = 0;
			int dhcpClientFieldCount = DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal();
			index=getDhcpclientNumber() * dhcpClientFieldCount;
			// The IP slot gets placeholder text and the last three fields get "temp". A non-empty
			// IP slot means getDhcpclientNumber will count this entry.
			dhcpClientFields[index] = "-  .  -  .  -  .  -";
			dhcpClientFields[index + 1] = newMacFltAddr;
			dhcpClientFields[index + 2] = newMacFltHostName;
			dhcpClientFields[index + 3] = "temp";
			dhcpClientFields[index + 4] = "temp";
			dhcpClientFields[index + 5] = "temp";
		}
	}
	
	/**
	 * Starts at slot 1 and steps by six, so only MAC slots are compared, without regard to case.
	 * The whole array is scanned, and blank or null slots never match.
	 */
	private boolean isExistInDhcpField(String inputmac) {
		boolean returnValue = false;
		int len = dhcpClientFields.length;
		for (int i = 1; i < len; i = i + DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal()) {
			if (inputmac.equalsIgnoreCase(dhcpClientFields[i])) {
				returnValue = true;
				break;
			}else{
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * Goes through Instance(), which is this same object, and compares without regard to case
	 * against the unwelcome MACs from the last event-history parse.
	 */
	private boolean isExistedInUnwelcome(String inputmac) {
		boolean returnValue = false;
		String mac;
		int unwelcomsize = Instance().getUnwelcomeListNumber();
		for (int j = 0; j < unwelcomsize; j++) {
			mac = Instance().getUnwelcomeMac(j);
			if (inputmac.equalsIgnoreCase(mac))
			{
				returnValue = true;
				break;
			}else{
				returnValue = false;
			}
		}
		return returnValue;
	}

	public boolean getMacFliterChanged() {
		return macFilterChanged;
	}

	//WlanAcl
	public boolean updateWlanAcl(String config) {
		// Replaces the lists and mode from the XML but leaves wlanAclChanged as it is.
		return parseWlanAclXML(config);
	}

	/**
	 * Each entry sends its enable value, its address as stored, and the same address with the
	 * colons removed. Hostnames are not posted.
	 */
	public void getWlanAclNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("macFltMode", "1"));
		for(int i=0; i < getWlanAclNumber(); i++) {
			String mac_addr_str="mac_addr_" + Integer.toString(i);
			String mac_str="mac_" + Integer.toString(i);
			String entry_emable_str = "entry_enable_" + Integer.toString(i);
			
			nvp.add(new BasicNameValuePair(entry_emable_str, wlanAclFields.enable.elementAt(i)));
			nvp.add(new BasicNameValuePair(mac_addr_str, wlanAclFields.addr.elementAt(i)));
			nvp.add(new BasicNameValuePair(mac_str, wlanAclFields.addr.elementAt(i).replace(":", "")));
		}
		// Pads the remaining slots with disabled, empty entries so the form carries 25 slots: with
		// three entries, slots 3 through 24 are blank. With 25 or more entries this loop does not
		// run.
		for(int i=getWlanAclNumber(); i < MAX_WLANACL_NUM; i++){
			String mac_addr_str="mac_addr_" + Integer.toString(i);
			String mac_str="mac_" + Integer.toString(i);
			String entry_emable_str = "entry_enable_" + Integer.toString(i);
			
			nvp.add(new BasicNameValuePair(entry_emable_str, "0"));
			nvp.add(new BasicNameValuePair(mac_addr_str, ""));
			nvp.add(new BasicNameValuePair(mac_str, ""));
		}
	}
	public int getWlanAclNumber() {
		return wlanAclFields.addr.size();
	}
	public int getMaxWlanAclNumber() {
		return MAX_WLANACL_NUM;
	}

	public String getEnableWlanAcl() {
		return wlanAclFields.mode;
	}

	public void setEnableWlanAcl(String s) {
		wlanAclChanged = true;
		wlanAclFields.mode = s;
	}

	public String getWlanAclAddr(int order) {
		return wlanAclFields.addr.elementAt(order);
	}

	public String getWlanAclEnable(int order) {
		return wlanAclFields.enable.elementAt(order);
	}

	/**
	 * Uses the same append-or-overwrite rule as setMacFilter but leaves hostname untouched.
	 */
	public void setWlanAcl(int order, String addr, String enable) {
		wlanAclChanged = true;
		if ( order >= wlanAclFields.addr.size() ) {
			wlanAclFields.addr.add(addr);
			wlanAclFields.enable.add(enable);
		}
		else {
			wlanAclFields.addr.set(order, addr);
			wlanAclFields.enable.set(order, enable);
		}

	}

	public void addWlanAcl(String addr, String enable) {
		wlanAclChanged = true;
		wlanAclFields.addr.add(addr);
		wlanAclFields.enable.add(enable);
	}

	/**
	 * Removes from addr and enable only, so hostname indexes no longer line up with them
	 * afterwards.
	 */
	public void removeWlanAcl(int order) {
		wlanAclChanged = true;
		wlanAclFields.addr.remove(order);
		wlanAclFields.enable.remove(order);
	}

	public boolean getWlanAclChanged() {
		return wlanAclChanged;
	}

	//admin
	public enum AdminFields {
		/**
		 * Position order of the admin XML values; the count is 2.
		 */
		WEB_SERVER_ALLOW_WAN_HTTP,
		WEB_SERVER_WAN_PORT_HTTP,
		ADMIN_FIELDS_COUNT
	}

	public boolean updateAdmin(String config)
	{
		adminChanged = false;
		return parseXML(config, AdminFields.ADMIN_FIELDS_COUNT.ordinal(), adminFields);
	}
	
	/**
	 * Posts both admin values as config.* fields, following settingsChanged=1.
	 */
	public void getAdminNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("config.web_server_allow_wan_http", adminFields[AdminFields.WEB_SERVER_ALLOW_WAN_HTTP.ordinal()]));
		nvp.add(new BasicNameValuePair("config.web_server_wan_port_http", adminFields[AdminFields.WEB_SERVER_WAN_PORT_HTTP.ordinal()]));
	}

	public String getAdminField(AdminFields a) {
		return adminFields[a.ordinal()];
	}

	public void setAdminField(AdminFields a, String s) {
		checkFirstChange();
		adminChanged = true;
		adminFields[a.ordinal()] = s;
	}

	public boolean getAdminChanged() {
		return adminChanged;
	}

	//portForwarding
	public enum PortForwardingFields {
		/**
		 * Field order inside one port forwarding entry. LAN_PORT and WAN_PORT hold ranges that the
		 * form builder splits on "-".
		 */
		NAME,
		IP,
		LAN_PORT,
		WAN_PORT,
		PROTOCOL,
		ON_OFF,
		PORTFORWARDING_FIELDS_COUNT
	}

	/**
	 * Clears the flag and blanks all 144 slots with the "" literal before parsing, so
	 * getPortForwardingNumber can find the end.
	 */
	public boolean updatePortForwarding(String config) {
		int i = 0;
		int len = PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() * MAX_PORTFORWARDING_NUM;
		portForwardingChanged = false;
		for (i = 0; i < len; i++) {
			portForwardingFields[i] = "";
		}
		return parseXML(config, PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() * MAX_PORTFORWARDING_NUM, portForwardingFields);
	}

	/**
	 * Scans slot by slot, not entry by entry, up to the first blank, then divides by six with
	 * integer division. Two full entries stop at slot 12 and give 2; a blank field at slot 9 gives
	 * 1, since parseXML writes "" for an empty element.
	 */
	public int getPortForwardingNumber() {
		int i = 0;
		int len = PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() * MAX_PORTFORWARDING_NUM;
		for (i = 0; i < len; i++) {
			if (portForwardingFields[i] == "") break;
		}
		return i / PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal();
	}

	/**
	 * The form posts one index pair per entry, each named "index" with the value entry number plus
	 * one, followed by that entry's fields.
	 */
	public void getPortForwardingNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		for(int portFwdCountIndex=0; portFwdCountIndex< getPortForwardingNumber(); portFwdCountIndex++) {
			String enabled = "enabled_" + Integer.toString(portFwdCountIndex);
			String used = "used_" + Integer.toString(portFwdCountIndex);
			String name = "name_" + Integer.toString(portFwdCountIndex);
			String public_port = "public_port_" + Integer.toString(portFwdCountIndex);
			String public_port_to = "public_port_to_" + Integer.toString(portFwdCountIndex);
			String sched_name = "sched_name_" + Integer.toString(portFwdCountIndex);
			String ip = "ip_" + Integer.toString(portFwdCountIndex);
			String private_port = "private_port_" + Integer.toString(portFwdCountIndex);
			String hidden_private_port_to = "hidden_private_port_to_" + Integer.toString(portFwdCountIndex);
			String protocal = "protocal_" + Integer.toString(portFwdCountIndex);

			// Both ports must have the form a-b: "80-90" gives public_port 80 and public_port_to
			// 90. A value without "-" splits into one element, and reading [1] throws.
			String[] wan_port = getPortForwardingField(PortForwardingFields.WAN_PORT, portFwdCountIndex).split("-");
			String[] lan_port = getPortForwardingField(PortForwardingFields.LAN_PORT, portFwdCountIndex).split("-");
			
			nvp.add(new BasicNameValuePair("index",Integer.toString(portFwdCountIndex+1)));
			nvp.add(new BasicNameValuePair(enabled, getPortForwardingField(PortForwardingFields.ON_OFF, portFwdCountIndex)));
			nvp.add(new BasicNameValuePair(used,"1"));
			nvp.add(new BasicNameValuePair(name, getPortForwardingField(PortForwardingFields.NAME, portFwdCountIndex)));
			nvp.add(new BasicNameValuePair(public_port,wan_port[0]));
			nvp.add(new BasicNameValuePair(public_port_to,wan_port[1]));
			nvp.add(new BasicNameValuePair(sched_name,"Always"));
			nvp.add(new BasicNameValuePair(ip,getPortForwardingField(PortForwardingFields.IP, portFwdCountIndex)));
			nvp.add(new BasicNameValuePair(private_port,lan_port[0]));
			nvp.add(new BasicNameValuePair(hidden_private_port_to,lan_port[1]));
			nvp.add(new BasicNameValuePair(protocal,getPortForwardingField(PortForwardingFields.PROTOCOL, portFwdCountIndex)));	
		}
	}


	public String getPortForwardingField(PortForwardingFields p, int order) {
		int index = PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() * order + p.ordinal();
		return portForwardingFields[index];
	}

	/**
	 * Writes the slot without calling checkFirstChange and without setting portForwardingChanged.
	 */
	public void setPortForwardingField(PortForwardingFields p, String s, int order) {
		int index = PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() * order + p.ordinal();
		portForwardingFields[index] = s;

	}

	public boolean getPortForwardingChanged() {
		return portForwardingChanged;
	}

	//email
	public enum EmailFields {
		/**
		 * Position order of the email XML values; the count is 14.
		 */
		CONFIG_LOG_TO_SYSLOG,
		CONFIG_LOG_SYSLOG_ADDR,
		LOG_OPT_SYSTEM,
		LOG_OPT_DROPPACKETS,
		LOG_OPT_SYSACTIVITY,
	
		SMTP_EMAIL_ADDR,
		SMTP_EMAIL_SUBJECT,
		SMTP_EMAIL_FROM_EMAIL_ADDR,
		SMTP_EMAIL_SERVER_ADDR,
		SMTP_EMAIL_ENABLE_SMTP_AUTH,
		SMTP_EMAIL_ACC_NAME,
		SMTP_EMAIL_PASS,
		SMTP_EMAIL_PORT,
		SMTP_EMAIL_SECRET,
		EMAIL_FIELDS_COUNT
	}

	public boolean updateEmail(String config)
	{
		emailChanged = false;
		return parseXML(config, EmailFields.EMAIL_FIELDS_COUNT.ordinal(), emailFields);
	}
	
	/**
	 * The three log_opt fields are sent as "true" whatever is stored, and smtp_email_action is
	 * "false".
	 */
	public void getEmailNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("config.log_to_syslog", emailFields[EmailFields.CONFIG_LOG_TO_SYSLOG.ordinal()]));
		nvp.add(new BasicNameValuePair("config.log_syslog_addr", emailFields[EmailFields.CONFIG_LOG_SYSLOG_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("log_opt_system", "true"));
		nvp.add(new BasicNameValuePair("log_opt_dropPackets", "true"));
		nvp.add(new BasicNameValuePair("log_opt_SysActivity", "true"));
		nvp.add(new BasicNameValuePair("config.smtp_email_addr", emailFields[EmailFields.SMTP_EMAIL_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_subject", emailFields[EmailFields.SMTP_EMAIL_SUBJECT.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_from_email_addr", emailFields[EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_server_addr", emailFields[EmailFields.SMTP_EMAIL_SERVER_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_acc_name", emailFields[EmailFields.SMTP_EMAIL_ACC_NAME.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_pass", emailFields[EmailFields.SMTP_EMAIL_PASS.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_action", "false"));
		nvp.add(new BasicNameValuePair("config.smtp_email_port", emailFields[EmailFields.SMTP_EMAIL_PORT.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_secret", emailFields[EmailFields.SMTP_EMAIL_SECRET.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_enable_smtp_auth", emailFields[EmailFields.SMTP_EMAIL_ENABLE_SMTP_AUTH.ordinal()]));
	}
	
	/**
	 * Differs from getEmailNameValuePair only in smtp_email_action "true" and in forcing SMTP
	 * authentication to "true".
	 */
	public void getTestEmailNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("config.log_to_syslog", emailFields[EmailFields.CONFIG_LOG_TO_SYSLOG.ordinal()]));
		nvp.add(new BasicNameValuePair("config.log_syslog_addr", emailFields[EmailFields.CONFIG_LOG_SYSLOG_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("log_opt_system", "true"));
		nvp.add(new BasicNameValuePair("log_opt_dropPackets", "true"));
		nvp.add(new BasicNameValuePair("log_opt_SysActivity", "true"));
		nvp.add(new BasicNameValuePair("config.smtp_email_addr", emailFields[EmailFields.SMTP_EMAIL_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_subject", emailFields[EmailFields.SMTP_EMAIL_SUBJECT.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_from_email_addr", emailFields[EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_server_addr", emailFields[EmailFields.SMTP_EMAIL_SERVER_ADDR.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_acc_name", emailFields[EmailFields.SMTP_EMAIL_ACC_NAME.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_pass", emailFields[EmailFields.SMTP_EMAIL_PASS.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_action", "true"));
		nvp.add(new BasicNameValuePair("config.smtp_email_port", emailFields[EmailFields.SMTP_EMAIL_PORT.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_secret", emailFields[EmailFields.SMTP_EMAIL_SECRET.ordinal()]));
		nvp.add(new BasicNameValuePair("config.smtp_email_enable_smtp_auth", "true"));
	}

	public String getEmailField(EmailFields e) {
		return emailFields[e.ordinal()];
	}

	public void setEmailField(EmailFields e, String s) {
		checkFirstChange();
		emailChanged = true;
		emailFields[e.ordinal()] = s;
	}

	public boolean getEmailChanged() {

		return emailChanged;
	}

	//logOpt
	public enum LogOptFields {
		/**
		 * Position order of the log option XML values; the count is 4.
		 */
		LOG_ENABLE,
		LOG_USERLOGINFO,
		LOG_FWUPGRADE,
		LOG_WIRELESSWARN,
		LOGOPT_FIELDS_COUNT
	}

	public boolean updateLogOpt(String config) {
		logOptChanged = false;
		return parseXML(config, LogOptFields.LOGOPT_FIELDS_COUNT.ordinal(), logOptFields);
	}
	
	public void getLogOptNameValuePair(List<NameValuePair> nvp) {
		nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));

		// The posted log_enable is worked out from the three options and not taken from
		// LOG_ENABLE: "0","1","0" posts "1", and all "0" posts "0". The three slots must be
		// non-null, which updateLogOpt normally ensures.
		if(logOptFields[LogOptFields.LOG_USERLOGINFO.ordinal()].equals("1")||
			logOptFields[LogOptFields.LOG_FWUPGRADE.ordinal()].equals("1")||
			logOptFields[LogOptFields.LOG_WIRELESSWARN.ordinal()].equals("1")){
			nvp.add(new BasicNameValuePair("config.log_enable", "1"));
		}else{
			nvp.add(new BasicNameValuePair("config.log_enable", "0"));
		}

		nvp.add(new BasicNameValuePair("config.log_userloginfo", logOptFields[LogOptFields.LOG_USERLOGINFO.ordinal()]));
		nvp.add(new BasicNameValuePair("config.log_fwupgrade", logOptFields[LogOptFields.LOG_FWUPGRADE.ordinal()]));
		nvp.add(new BasicNameValuePair("config.log_wirelesswarn", logOptFields[LogOptFields.LOG_WIRELESSWARN.ordinal()]));
	}

	

	
	public String getLogOptField(LogOptFields l) {
		return logOptFields[l.ordinal()];
	}

	public void setLogOptField(LogOptFields l, String s) {
		checkFirstChange();
		logOptChanged = true;
		logOptFields[l.ordinal()] = s;
	}

	public boolean getLogOptChanged() {
		return logOptChanged;
	}

	//DnsQuery
	public class DnsQueryEntry {
		/**
		 * Compared without regard to case by both the parser and getDnsQueryFieldByMac.
		 */
		String mac;
		Vector<String> dns;
		DnsQueryEntry() {
			mac = "";
			dns = new Vector<String>();
		}
	}

	/**
	 * Delegates to parseDnsQueryXML, which returns false only for a null config.
	 */
	public boolean updateDnsQuery(String config) {
		return parseDnsQueryXML(config);
	}

	/**
	 * Looks up the entry by MAC without regard to case and replaces its list with getTop20's
	 * result, so the stored list stays trimmed for later calls. It returns {def} when the MAC is
	 * unknown or its list is empty.
	 */
	public String[] getDnsQueryFieldByMac(String mac, String def) {
		String[] ret = {def};
		int i;
		for ( i = 0; i < dnsQueryFields.size() && !dnsQueryFields.elementAt(i).mac.equalsIgnoreCase(mac); i++);
		if (i < dnsQueryFields.size() ) {
			dnsQueryFields.elementAt(i).dns = getTop20(dnsQueryFields.elementAt(i).dns);
			if (dnsQueryFields.elementAt(i).dns.size() != 0 ) {
				ret = dnsQueryFields.elementAt(i).dns.toArray(new String[dnsQueryFields.elementAt(i).dns.size()]);
			}
		}
		return ret;
	}

	//Trigged Event History
	public class TriggedEventHistoryEntry {
		/**
		 * Filled by parseTriggedEventHistoryXML according to the event text prefix: new_user_mac
		 * for "new", new_firmware_mac for "have", and unwelcome_mac for "unwelcome".
		 */
		Vector<String> new_user_mac;
		Vector<String> new_firmware_mac;
		Vector<String> unwelcome_mac;
		TriggedEventHistoryEntry() {
			new_user_mac = new Vector<String>();
			new_firmware_mac = new Vector<String>();
			unwelcome_mac = new Vector<String>();
		}
	}

	/**
	 * For any model other than "DIR-865L", line breaks and tabs are stripped and &, ' and " are
	 * escaped; that one model's text goes to the parser unchanged. replace treats its arguments as
	 * plain text, not patterns.
	 */
	public boolean updateTriggedEventHistory(String config,String devModel) {
		Loger.d("config = " + config);
		String newConfig = config;
		if(!devModel.equals("DIR-865L"))
		{
			newConfig=newConfig.replaceAll("\r\n","");
			newConfig=newConfig.replaceAll("\n","");
			newConfig=newConfig.replaceAll("\t","");
			newConfig=newConfig.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;");
		}
		return parseTriggedEventHistoryXML(newConfig);
	}

	/**
	 * Read by isExistedInUnwelcome while it scans for a MAC.
	 */
	public int getUnwelcomeListNumber() {
		return triggedEventHistoryFields.unwelcome_mac.size();
	}
	
    public String getUnwelcomeMac(int order) {
        return triggedEventHistoryFields.unwelcome_mac.elementAt(order);
    }
    public String[] getUnwelcomeList() {
		return triggedEventHistoryFields.unwelcome_mac.toArray(new String[triggedEventHistoryFields.unwelcome_mac.size()]);
	}
    
    /**
     * Posts Sta_type 0 and Sta_reboot 1; getApplyNameValuePair swaps them to 1 and 0. Neither
     * builder reads staType or staReboot.
     */
    public void getSaveAndRebootNameValuePair(List<NameValuePair> nvp) {
    	nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("Sta_type", "0"));
		nvp.add(new BasicNameValuePair("Sta_reboot", "1"));
	}
    
    public void getApplyNameValuePair(List<NameValuePair> nvp) {
        nvp.clear();
		nvp.add(new BasicNameValuePair("settingsChanged", "1"));
		nvp.add(new BasicNameValuePair("Sta_type", "1"));
		nvp.add(new BasicNameValuePair("Sta_reboot", "0"));
	}
    
	/**
	 * Keeps the first occurrence of each string in input order, drops later duplicates and stops
	 * once 20 distinct strings are held. For example, [a, b, a, c] gives [a, b, c].
	 */
	private static Vector<String> getTop20(Vector<String> s) {
		Vector<String> v = new Vector<String>();
		for (int j = 0; j < s.size(); j++) {
			int i = 0;
			for (i = 0; i < v.size() && !v.elementAt(i).toString().equals(s.elementAt(j).toString()); i++);
			if (i == v.size()) {
				v.addElement(s.elementAt(j).toString());
			}
			if (v.size() >= 20) {
				break;
			}
		}
		return v;
	}

	/**
	 * Fills strs by position. Each text event without a line break takes the next slot, and an
	 * element that closes right after it opens takes "". For example, <a>x</a><b></b> gives ["x",
	 * ""]. Exceptions are swallowed and the result is true in every case, so slots filled before
	 * an error keep their values.
	 */
	private boolean parseXML(String xml, int N, String[] strs)
	{
		boolean ret = true;
		XmlPullParserFactory pullFactory;
		try {
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();
			int i = 0;
			String tempStart = "";
			// Stops at the end of the document or once i has gone past N.
			while ( eventType != XmlPullParser.END_DOCUMENT && i <= N ) {
				if (eventType == XmlPullParser.TEXT ) {
					String temp = xmlPullParser.getText();
					// Whitespace containing a line break, such as indentation between tags, is
					// skipped; a lone space between tags on one line still takes a slot.
					if ( !temp.contains("\n") ) {
						strs[i++] = temp;
						tempStart = "";
					}
				}
				else if (eventType == XmlPullParser.START_TAG ) {
					tempStart = xmlPullParser.getName();
				}
				else if (eventType == XmlPullParser.END_TAG ) {
					// tempStart is cleared whenever text is stored, so a matching end tag means no
					// text came since its start tag. In that case the slot gets "".
					if ( tempStart.equals(xmlPullParser.getName()) ) {
						strs[i++] = "";
						tempStart = "";
					}
				}
				eventType = xmlPullParser.next();
			}
		} 
		catch (XmlPullParserException e) {

		} 
		catch (Exception e) {

		} 
		return ret;
	}
	
	/**
	 * Records element name to text when an end tag matches the last start tag, so only innermost
	 * elements are stored. An element closing with no text records "", because temp is reset after
	 * each stored pair. The result is true even on failure.
	 */
	private boolean parseXMLForMap(String xml, HashMap<String,String> output)
	{
		boolean ret = true;
		XmlPullParserFactory pullFactory;
		try {
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();
			String temp = "";
			String tempStart = "";
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				if (eventType == XmlPullParser.TEXT ) {
					temp = xmlPullParser.getText();
					if(temp == null || "".equals(temp))
					{
						tempStart = "";
					}
				}
				else if (eventType == XmlPullParser.START_TAG ) {
					// Start tag names are trimmed before being used as map keys.
					tempStart = xmlPullParser.getName().trim();
				}
				else if (eventType == XmlPullParser.END_TAG ) {
					// Stores the pair and resets temp, so the next element starts without leftover
					// text.
					if ( tempStart.equals(xmlPullParser.getName()) ) {
						output.put(tempStart,temp);
						tempStart = "";
						temp = "";
					}
				}
				// If next() throws, the current element gets "", and next() is tried once more. A
				// second failure falls through to the outer catch, which ends the parse with the
				// values gathered so far.
				try{
				eventType = xmlPullParser.next();
				}catch(Exception e){
					output.put(tempStart,"");
					eventType = xmlPullParser.next();
					Loger.d("---routerSettings---:error-" + xmlPullParser.getName());
				}

			}
		} 
		catch (XmlPullParserException e) {

		} 
		catch (Exception e) {

		} 
		// only the keys are logged, the values hold wireless keys
		Loger.d("---routerSettings---:"+output.keySet().toString());
		return ret;
	}

	/**
	 * Returns false only for null input. Otherwise it strips line breaks, clears the list and
	 * groups DNS names by MAC; an error part way through keeps the entries already added and still
	 * returns true.
	 */
	private boolean parseDnsQueryXML(String xml) {
		boolean ret = true;
		if (xml == null) {
			ret = false;
		}
		else {
			xml = xml.replace("\r\n", "");
			xml = xml.replace("\n", "");
			try {
				XmlPullParserFactory pullFactory;
				pullFactory = XmlPullParserFactory.newInstance();
				XmlPullParser xmlPullParser = pullFactory.newPullParser();
				xmlPullParser.setInput(new StringReader(xml));
				int eventType = xmlPullParser.getEventType();
				String tempStart = "";
				int i;
				String temp;
				String[] args;
				DnsQueryEntry tempEntry;

				dnsQueryFields.clear();
				while ( eventType != XmlPullParser.END_DOCUMENT ) {
					if (eventType == XmlPullParser.TEXT ) {
						temp = xmlPullParser.getText();
						args = temp.split(";");
						// Only text with at least four ';'-separated parts is used, with part 2 as
						// the MAC and part 3 as the DNS name. For example, "x;y;AA:BB;host1" adds
						// host1 under AA:BB.
						if ( !temp.contains("\n") && !temp.equals(" ") && (args != null && args.length >= 4) ) {
							tempEntry = new DnsQueryEntry();
							tempEntry.mac = args[2];
							for (i = 0; i < dnsQueryFields.size() && !dnsQueryFields.elementAt(i).mac.equalsIgnoreCase(tempEntry.mac); i++);
							if (i == dnsQueryFields.size() ) {
								tempEntry.dns.add(args[3]);
								dnsQueryFields.add(tempEntry);
							}
							else {
								dnsQueryFields.elementAt(i).dns.add(args[3]);
							}
							tempStart = "";
						}
					}
					else if (eventType == XmlPullParser.START_TAG ) {
						tempStart = xmlPullParser.getName();
					}
					else if (eventType == XmlPullParser.END_TAG ) {
						if ( tempStart.equals(xmlPullParser.getName()) ) {
							tempStart = "";
						}
					}
					eventType = xmlPullParser.next();
				}
			} 
			catch (XmlPullParserException e ) {

			} 
			catch (Exception e) {

			} 
		}
		return ret;
	}

	/**
	 * Clears all three lists and then sorts each event line into one of them. On any exception it
	 * returns false, and the lists keep the entries added before the error.
	 */
	private boolean parseTriggedEventHistoryXML(String xml) {
		boolean ret = true;
		try {
			XmlPullParserFactory pullFactory;
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();
			String tempStart = "";
			String tempMac;
			String temp;

			triggedEventHistoryFields.unwelcome_mac.clear();
			triggedEventHistoryFields.new_user_mac.clear();
			triggedEventHistoryFields.new_firmware_mac.clear();

			while ( eventType != XmlPullParser.END_DOCUMENT  ) {
				if (eventType == XmlPullParser.TEXT ) {
					temp = xmlPullParser.getText();
					if ( !temp.contains("\n") && !temp.equals(" ") ) {
						// Part 2 is the MAC and the prefix of part 3 picks the list; other
						// prefixes are ignored. Text with fewer than four parts throws and ends
						// the parse.
						tempMac = temp.split(";")[2];
						if (temp.split(";")[3].startsWith("new")) {
							triggedEventHistoryFields.new_user_mac.add(tempMac);
						}
						else if (temp.split(";")[3].startsWith("have")) {
							triggedEventHistoryFields.new_firmware_mac.add(tempMac);
						}
						else if (temp.split(";")[3].startsWith("unwelcome")) {
							triggedEventHistoryFields.unwelcome_mac.add(tempMac);
						}
						tempStart = "";
					}
				}
				else if (eventType == XmlPullParser.START_TAG ) {
					tempStart = xmlPullParser.getName();
				}
				else if (eventType == XmlPullParser.END_TAG ) {
					if ( tempStart.equals(xmlPullParser.getName()) ) {
						tempStart = "";
					}
				}
				eventType = xmlPullParser.next();
			}
		} 
		catch (XmlPullParserException e ) {
			ret = false;
		} 
		catch (Exception e) {
			ret = false;
		} 
		return ret;
	}

	/**
	 * The lists are cleared first, while enableMacFilter keeps its old value unless the XML
	 * contains an enable tag. Entries are appended in document order, so the three vectors line up
	 * only if every entry carries all three tags. A parse error returns false and keeps the
	 * entries read so far.
	 */
	private boolean parseMacFilterXML(String s) {
		boolean ret = true;
		try {
			XmlPullParserFactory pullFactory;
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			xmlPullParser.setInput(new StringReader(s));
			int eventType = xmlPullParser.getEventType();
			String temp = "";
			String endTag;
			boolean firstEnable = true;

			macFilterFields.addr.clear();
			macFilterFields.hostname.clear();
			macFilterFields.enable.clear();

			while ( eventType != XmlPullParser.END_DOCUMENT  ) {
				if (eventType == XmlPullParser.TEXT ) {
					temp = xmlPullParser.getText();
				}
				else if (eventType == XmlPullParser.END_TAG ) {
					endTag = xmlPullParser.getName();
					// The first </enable> in the document is the list-wide switch; every later one
					// belongs to an entry.
					if ("enable".equals(endTag)) {
						if (firstEnable) {
							macFilterFields.enableMacFilter = temp;
							firstEnable = false;
						}
						else {
							macFilterFields.enable.add(temp);
						}
					}
					else if ("addr".equals(endTag)) {
						macFilterFields.addr.add(temp);
					}
					else if ("hostname".equals(endTag)){
						macFilterFields.hostname.add(temp);
					}
					// temp is reset after every end tag, so an element with no text is recorded as
					// "".
					temp = "";
				}
				eventType = xmlPullParser.next();
			}
		} 
		catch (XmlPullParserException e ) {
			ret = false;
		} 
		catch (Exception e) {
			ret = false;
		} 
		return ret;
	}

	/**
	 * Parses the same way as parseMacFilterXML. mode is not reset before parsing, so it keeps its
	 * old value when the XML has no mode tag.
	 */
	private boolean parseWlanAclXML(String s) {
		boolean ret = true;
		try {
			XmlPullParserFactory pullFactory;
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			xmlPullParser.setInput(new StringReader(s));
			int eventType = xmlPullParser.getEventType();
			String temp = "";
			String endTag;
			wlanAclFields.addr.clear();
			wlanAclFields.enable.clear();
			wlanAclFields.hostname.clear();
			while ( eventType != XmlPullParser.END_DOCUMENT  ) {
				if (eventType == XmlPullParser.TEXT ) {
					temp = xmlPullParser.getText();
				}
				else if (eventType == XmlPullParser.END_TAG ) {
					endTag = xmlPullParser.getName();
					// Each closing tag routes the last text seen to its field: mode replaces the
					// list-wide value, while addr, hostname and enable append to their vectors.
					if("mode".equals(endTag)){
						wlanAclFields.mode=temp;
					}else if ("addr".equals(endTag)) {
						wlanAclFields.addr.add(temp);
					}
					else if("hostname".equals(endTag)){
						wlanAclFields.hostname.add(temp);
					}
					else if ("enable".equals(endTag)){
						wlanAclFields.enable.add(temp);
					}
					temp = "";
				}
				eventType = xmlPullParser.next();
			}
		} 
		catch (XmlPullParserException e ) {
			ret = false;
		} 
		catch (Exception e) {
			ret = false;
		} 
		return ret;
	}

	/**
	 * Preferences are opened with mode 0, which is Context.MODE_PRIVATE. The reminder is requested
	 * only when no section is marked changed yet and the REMIND preference is true, its default
	 * when unset, and a null context throws here.
	 */
	private void checkFirstChange() {
		SharedPreferences mSharedPreferences = context.getSharedPreferences("dlink", 0);
		if ( !getSettingsChanged() &&  mSharedPreferences.getBoolean("REMIND", true)) {
			showRemindRebootDialog();
		}
	}

	/**
	 * Allocates every store up front: network 9 slots, internet 6, DHCP 1518, port forwarding 144,
	 * admin 2, email 14, log options 4. Array slots stay null until a parse fills them.
	 */
	private RouterSettings() {
		clearSettingsChanged();

		networkFields = new String[NetworkFields.NETWORK_FIELDS_COUNT.ordinal()];
		internetFields = new String[InternetFields.INTERNET_FIELDS_COUNT.ordinal()];
		wirelessFieldsMap = new HashMap<String,String>();
		wireless5gFieldsMap = new HashMap<String,String>();
		macFilterFields = new MacFilterEntry();
		wlanAclFields=new WlanAclEntry();
		dhcpClientFields = new String[MAX_DHCPCLIENT_NUM * DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal()];
		portForwardingFields = new String[MAX_PORTFORWARDING_NUM * PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal()];
		adminFields = new String[AdminFields.ADMIN_FIELDS_COUNT.ordinal()];
		emailFields = new String[EmailFields.EMAIL_FIELDS_COUNT.ordinal()];
		logOptFields = new String[LogOptFields.LOGOPT_FIELDS_COUNT.ordinal()];
		dnsQueryFields = new Vector<RouterSettings.DnsQueryEntry>();
		triggedEventHistoryFields = new TriggedEventHistoryEntry();
	}

	private void showRemindRebootDialog() {
	}

	/**
	 * Returns true while the UP_VALUE slot is still null, and false once any value, even "", has
	 * been stored there.
	 */
	public boolean dataVerify() {
		boolean ret;
		ret = internetFields[InternetFields.UP_VALUE.ordinal()]==null;
		return ret;
	}

}
