/*
 * Keeps one shared in-memory copy of a router's configuration, read from the router's XML replies
 * and turned back into request parameters. Load methods pass each reply through an XmlPullParser
 * into per-section state: positional string arrays, tag-keyed maps, or parallel vectors for the
 * MAC filter, WLAN access list, DNS lookups and event history. Setters edit the live values and
 * compare each section with the snapshot taken by saveSettings to keep a per-section change flag,
 * and restoreSaved copies the snapshot back. The fill methods clear a caller's map and write one
 * section's request parameters into it.
 */
package app.router;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.TunnelSettings;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouterSettings {

	/**
	 * Tag passed to every TunnelSettings log call made by this class.
	 */
	private String logTag = "RouterSettings";

	/**
	 * Used only by remindIfUnsaved to open shared preferences. It stays null until setContext is
	 * called, so any setter that calls remindIfUnsaved fails before then.
	 */
	private Context context;
	/**
	 * The single object handed out by getInstance, created on its first call.
	 */
	private static RouterSettings instance = null;

	/**
	 * Per-section edit flags. Setters recompute their own flag by comparing live values with the
	 * saved snapshot, load methods clear it, and hasUnsavedChanges combines all of them.
	 */
	private boolean networkChanged;
	private boolean internetChanged;
	private boolean wireless24Changed;
	private boolean wireless5Changed;
	private boolean macFilterChanged;
	private boolean wlanAclChanged;
	private boolean adminChanged;
	private boolean portForwardChanged;
	private boolean emailChanged;
	private boolean logChanged;

	/**
	 * Snapshots written by saveSettings and copied back by restoreSaved. They stay null until the
	 * first saveSettings, so comparisons against them report a change and restoreSaved throws
	 * before then.
	 */
	private String[] networkSaved;
	private HashMap wireless24Saved;
	private HashMap wireless5Saved;
	private MacFilter macFilterSaved;
	private WlanAcl wlanAclSaved;
	private String[] adminSaved;
	private String[] portForwardSaved;
	private String[] emailSaved;
	private String[] logSaved;
							
	/**
	 * Live values. Array sections are indexed by the ordinal of the matching field enum. DHCP
	 * clients and port forwards are flat arrays of six-slot records, so field f of record r lives
	 * at 6*r+f.
	 */
	private String[] networkValues;
	private String[] internetValues;
	/**
	 * Keyed by XML element name as stored by parseXmlToMap. The Wireless24Field and Wireless5Field
	 * values name the keys that are read and written.
	 */
	private HashMap wireless24Values;
	private HashMap wireless5Values;
	private MacFilter macFilter;
	private WlanAcl wlanAcl;
	private String[] dhcpClientValues;
	private String[] portForwardValues;
	private String[] adminValues;
	private String[] emailValues;
	private String[] logValues;
	/**
	 * DnsQuery objects, one per distinct name compared ignoring case, rebuilt by each
	 * parseDnsQuery.
	 */
	private Vector dnsQueries;
	private TriggeredEvents triggeredEvents;

	/**
	 * The last constant of each of these enums is a sentinel whose ordinal equals the number of
	 * real fields, for example NETWORK_FIELDS_COUNT has ordinal 9. It sizes the arrays and serves
	 * as the record stride. New fields must go before it so they fall inside the array, and the
	 * order must match the element order of the reply, because parseFields fills slots by
	 * position.
	 */
	public enum RouterField {ROUTER_NAME, ROUTER_MODEL, LAN_NETWROK_ADDRESS, 
		DHCP_SERVER_ENABLED, ROUTER_MAC, ROUTER_VER, ROUTER_TIME, ROUTER_LAN, 
		ROUTER_WIRELESS, NETWORK_FIELDS_COUNT }
	public enum InternetField {IP_ADDRESS, DNS, MAC, 
	WAN_MODE, DOWN_VALUE, UP_VALUE, INTERNET_FIELDS_COUNT }
	public enum DhcpClientField {IP_ADDRESS, MAC, HOST_NAME, SECONDS_REMAINING, IS_RESERVATION, 
		LEARNED_BY, DHCPCLIENT_FIELDS_COUNT }
	public enum PortForwardField {NAME, IP, LAN_PORT, WAN_PORT, PROTOCOL, ON_OFF, PORTFORWARDING_FIELDS_COUNT }
	public enum AdminField {WEB_SERVER_ALLOW_WAN_HTTP, WEB_SERVER_WAN_PORT_HTTP, ADMIN_FIELDS_COUNT }
	public enum EmailField {CONFIG_LOG_TO_SYSLOG, CONFIG_LOG_SYSLOG_ADDR, LOG_OPT_SYSTEM, LOG_OPT_DROPPACKETS, 
		LOG_OPT_SYSACTIVITY, SMTP_EMAIL_ADDR, SMTP_EMAIL_SUBJECT, SMTP_EMAIL_FROM_EMAIL_ADDR,
		SMTP_EMAIL_SERVER_ADDR, SMTP_EMAIL_ENABLE_SMTP_AUTH, SMTP_EMAIL_ACC_NAME, SMTP_EMAIL_PASS,
		SMTP_EMAIL_PORT, SMTP_EMAIL_SECRET, EMAIL_FIELDS_COUNT }
	public enum LogField {LOG_ENABLE, LOG_USERLOGINFO, LOG_FWUPGRADE, LOG_WIRELESSWARN, LOGOPT_FIELDS_COUNT } 
	/**
	 * Each constant carries the XML element name used as its key in wireless24Values. getValue
	 * must match the tag in the router reply exactly, including case as in Wireless_sta.
	 */
	public enum Wireless24Field {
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


		private final String value;
		private Wireless24Field(String s){
			value = s;
		}

		public String getValue(){
			return value;
		}
	}
	/**
	 * Same keys as Wireless24Field, applied to wireless5Values.
	 */
	public enum Wireless5Field {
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

		private final String value;
		private Wireless5Field(String s){
			value = s;
		}

		public String getValue(){
			return value;
		}
	}

	/**
	 * Filter list held as three parallel vectors: entry i is spread over addresses, hostnames and
	 * enables at index i. mode holds the text of the first enable element parsed.
	 */
	public class MacFilter {

		String mode = "0";
		Vector
		addresses = new Vector(),
		hostnames = new Vector(),
		enables = new Vector();

		MacFilter() {}

		/**
		 * Copies each vector with Vector.clone, a shallow copy of the list. Adding or removing
		 * entries on the live filter therefore leaves a snapshot untouched. The String elements
		 * are shared, and strings cannot change.
		 */
		@Override
		protected MacFilter clone() {
			MacFilter newClone = new MacFilter();

			newClone.addresses = (Vector) addresses.clone();
			newClone.hostnames = (Vector) hostnames.clone();
			newClone.enables = (Vector) enables.clone();
			newClone.mode = mode;

			return newClone;
		}

		/**
		 * Compares mode, then addresses and enables element by element in order. Hostnames take no
		 * part, so an edit that changes only a hostname still compares equal to the snapshot.
		 */
		@Override
		public boolean equals(Object obj) {

			if (this == obj) return false;
			if (obj == null) return false;
			if (!(obj instanceof MacFilter)) return false; 

			MacFilter second = (MacFilter) obj;

			if (!mode.equals(second.mode)) return false;
			if (addresses.size() != second.addresses.size()) return false;

			for (int i=0; i<addresses.size(); i++) {
				if (!((String)addresses.get(i)).equals((String)second.addresses.get(i))) {
					return false;
				}
			}

			if (enables.size() != second.enables.size()) return false;

			for (int i=0; i<enables.size(); i++) {
				if (!((String)enables.get(i)).equals((String)second.enables.get(i))) {
					return false;
				}
			}

			return true;
		}
	}
	/**
	 * Access list with the same parallel-vector layout as MacFilter. Its mode comes from a
	 * separate mode element.
	 */
	public class WlanAcl {

		String mode = "0";
		Vector
		addresses = new Vector(),
		enables = new Vector(),
		hostnames = new Vector();

		WlanAcl() {}

		/**
		 * Same shallow vector copy as MacFilter.clone.
		 */
		@Override
		protected WlanAcl clone() {
			WlanAcl newClone = new WlanAcl();

			newClone.addresses = (Vector) addresses.clone();
			newClone.enables = (Vector) enables.clone();
			newClone.hostnames = (Vector) hostnames.clone();
			newClone.mode = mode;

			return newClone;
		}

		/**
		 * Compares mode, addresses and enables in order. Hostnames are not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return false;
			if (obj == null) return false;
			if (!(obj instanceof WlanAcl)) return false; 

			WlanAcl second = (WlanAcl) obj;

			if (!mode.equals(second.mode)) return false;

			if (addresses.size() != second.addresses.size()) return false;

			for (int i=0; i<addresses.size(); i++) {
				if (!((String)addresses.get(i)).equals((String)second.addresses.get(i))) {
					return false;
				}
			}

			if (enables.size() != second.enables.size()) return false;

			for (int i=0; i<enables.size(); i++) {
				if (!((String)enables.get(i)).equals((String)second.enables.get(i))) {
					return false;
				}
			}

			return true;
		}
	}
	/**
	 * Device MAC addresses from the event history, sorted into three lists by the event kind text.
	 */
	public class TriggeredEvents {

		Vector
		newDevices = new Vector(),
		knownDevices = new Vector(),
		unwelcomeDevices = new Vector();

		TriggeredEvents() {}
	}
	/**
	 * One DNS name with every address reported for it, in arrival order. Duplicates are kept until
	 * getDnsQueryResults filters them.
	 */
	public class DnsQuery {

		String name = "";
		Vector
		addresses = new Vector();

		DnsQuery() {}
	}

	/**
	 * Private, so getInstance is the only way to obtain an object. Array sizes come from the enum
	 * sentinels: 9 network, 6 internet, 6*253 = 1518 DHCP slots, 6*24 = 144 port-forward slots, 2
	 * admin, 14 email and 4 log. Slots start as null until a load method fills them.
	 */
	private RouterSettings() {
		resetChangeFlags();

		networkValues = new String[RouterField.NETWORK_FIELDS_COUNT.ordinal()];
		internetValues = new String[InternetField.INTERNET_FIELDS_COUNT.ordinal()];
		wireless24Values = new HashMap();
		wireless5Values = new HashMap();

		macFilter = new MacFilter();
		wlanAcl = new WlanAcl();
		dhcpClientValues = new String[DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal()*253];
		portForwardValues = new String[PortForwardField.PORTFORWARDING_FIELDS_COUNT.ordinal()*24];
		adminValues = new String[AdminField.ADMIN_FIELDS_COUNT.ordinal()];
		emailValues = new String[EmailField.EMAIL_FIELDS_COUNT.ordinal()];
		logValues = new String[LogField.LOGOPT_FIELDS_COUNT.ordinal()];

		dnsQueries = new Vector();
		triggeredEvents = new TriggeredEvents();
	}

	/**
	 * Record capacity behind dhcpClientValues. The constructor, loadDhcpClients and
	 * getDhcpClientCount all rely on this same number.
	 */
	public int getMaxDhcpClients() {
		return 253;
	}

	/**
	 * Matches the 25 entries that fillWlanAclParams pads up to.
	 */
	public int getMaxWlanAclEntries() {
		return 25;
	}

	public String getNetworkField(RouterField fieldId) {
		return networkValues[fieldId.ordinal()];
	}

	/**
	 * The scalar setters share one pattern. remindIfUnsaved runs before the write, then the
	 * section's flag is recomputed from a full comparison with the snapshot, so setting a value
	 * back to its saved text clears the flag again. Before any saveSettings the snapshot is null
	 * and the flag becomes true.
	 */
	public void setAdminValue(AdminField fieldId, String value) {
		remindIfUnsaved();
		adminValues[fieldId.ordinal()] = value;

		//Update change flag
		if (!this.isSameAdminValues(adminValues,adminSaved)) {
			adminChanged = true;
		} else {
			adminChanged = false;
		}
	}

	public void setEmailValue(EmailField fieldId, String value) {
		remindIfUnsaved();
		emailValues[fieldId.ordinal()] = value;

		//Update change flag
		if (!this.isSameEmailValues(emailValues,emailSaved)) {
			emailChanged = true;
		} else {
			emailChanged = false;
		}
	}

	public void setLogValue(LogField fieldId, String value) {
		remindIfUnsaved();
		logValues[fieldId.ordinal()] = value;

		//Update change flag
		if (!this.isSameLogValues(logValues,logSaved)) {
			logChanged = true;
		} else {
			logChanged = false;
		}

	}

	public String getAdminValue(AdminField fieldId) {
		return adminValues[fieldId.ordinal()];
	}

	public String getEmailValue(EmailField fieldId) {
		return emailValues[fieldId.ordinal()];
	}

	public String getInternetValue(InternetField fieldId) {
		return internetValues[fieldId.ordinal()];
	}

	/**
	 * Record index times six plus the field ordinal. For example, index 2 with MAC (ordinal 1)
	 * reads slot 13. The index must be below 253.
	 */
	public String getDhcpClientField(DhcpClientField fieldId, int index) {
		return dhcpClientValues[DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal()*index+fieldId.ordinal()];
	}

	public String getLogValue(LogField fildId) {
		return logValues[fildId.ordinal()];
	}

	/**
	 * Same layout as the DHCP records: index 3 with WAN_PORT (ordinal 3) reads slot 21.
	 */
	public String getPortForwardField(PortForwardField fieldId, int index) {
		return portForwardValues[PortForwardField.PORTFORWARDING_FIELDS_COUNT.ordinal()*index+fieldId.ordinal()];
	}

	/**
	 * The entry is offered to reserveDhcpClient before removal, while its address and hostname can
	 * still be read. The index must exist in the lists, or the vector calls throw.
	 */
	public void removeMacFilterEntry(int index) {
		reserveDhcpClient(index);
		macFilter.addresses.remove(index);
		macFilter.hostnames.remove(index);
		macFilter.enables.remove(index);

		//Update change flag
		if (!macFilter.equals(macFilterSaved)) {
			macFilterChanged = true;
		} else {
			macFilterChanged = false;
		}
	}

	/**
	 * Returns a new vector of the distinct strings of src, keeping first-occurrence order and
	 * comparing case-sensitively. It stops after 20 distinct entries. For example, a, b, a, c
	 * gives a, b, c.
	 */
	private static Vector uniqueEntries(Vector src){

		Vector dst = new Vector();

		//External
		for ( int i=0; i<src.size(); i++){

			//Internal
			int j = 0;
			while ((j < dst.size()) && !((String) dst.elementAt(j)).toString().equals(((String) src.elementAt(i)).toString())) j++;
			if (j == dst.size()) dst.addElement(((String) src.elementAt(i)).toString());

			//Dns Entrys limit
			if (dst.size() >= 20) break;
		}

		return dst;
	}

	private boolean parseDnsQuery(String xmlData) {
		if (xmlData == null) {
			return false;
		}

		// Line breaks are stripped before parsing, so the whole reply is one line.
		String xmlString = xmlData.replace("\r\n", "").replace("\n", "");

		XmlPullParser xmlParser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();        
			xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xmlString));
			int event = xmlParser.getEventType();

			String previous = "";

			// Earlier results are dropped only once the parser is set up, so a failure in factory
			// or input setup leaves the old list in place.
			dnsQueries.clear();
			DnsQuery dnsQuery;

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.TEXT) {

					String xmlValue = xmlParser.getText();
					String[] separatedValues = xmlValue.split(";");

					if (xmlValue.contains("\n") || xmlValue.equals(" ") || separatedValues == null || separatedValues.length < 4) {

					} else {

						dnsQuery = new DnsQuery();
						dnsQuery.name = separatedValues[2];

						// Linear search for an entry with the same name ignoring case. i equals
						// the size when none exists.
						int i = 0;
						while (i < dnsQueries.size() && !((DnsQuery) dnsQueries.elementAt(i)).name.equalsIgnoreCase(dnsQuery.name) ) i++;

						if (i == dnsQueries.size()) {

							dnsQuery.addresses.add(separatedValues[3]);
							dnsQueries.add(dnsQuery);
						} else {

							((DnsQuery) dnsQueries.elementAt(i)).addresses.add(separatedValues[3]);
						}
					}
				} else if (event == XmlPullParser.START_TAG) {
					previous = xmlParser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					if (previous.equals(xmlParser.getName())) {
						previous = "";
					}
				}
				event = xmlParser.next();
			} //end while
		} catch (XmlPullParserException e) {
			TunnelSettings.logStageB(logTag, "parseDnsQueryXML", e.getMessage());
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "parseDnsQueryXML", e.getMessage());
		}

		return true;
	}
	/**
	 * Returns the addresses for name, matched ignoring case, or a one-element array holding
	 * defaultValue when the name is unknown or has no addresses. Finding the name also replaces
	 * its stored vector with the deduplicated copy capped at 20, so later calls see the trimmed
	 * list.
	 */
	public String[] getDnsQueryResults(String name, String defaultValue) {

		String[] addresses = new String[1];
		addresses[0] = defaultValue;

		int i = 0;
		while (i < dnsQueries.size() && !((DnsQuery) dnsQueries.elementAt(i)).name.equalsIgnoreCase(name)) i++;

		if (i < dnsQueries.size()) {
			RouterSettings.DnsQuery dnsQuery = (DnsQuery)dnsQueries.elementAt(i);
			dnsQuery.addresses = uniqueEntries(dnsQuery.addresses);
			if (dnsQuery.addresses.size() != 0) {

				addresses = (String[]) dnsQuery.addresses.toArray(new String[dnsQuery.addresses.size()]);
			}
		} 

		return addresses;
	}

	/**
	 * Takes the text between the first <ssid> and the last </ssid>; 6 is the opening tag's length.
	 * It escapes &, ', ", < and > as XML entities and replaces every occurrence of the raw text in
	 * the reply. An SSID of A&B becomes A&amp;B, which the parser reads back as A&B. The reply
	 * must contain both tags, otherwise substring throws. Callers invoke this outside
	 * parseXmlToMap's try, so that exception reaches them.
	 */
	private String escapeSsid(String replyContent) {

		String ssid = replyContent.substring(replyContent.indexOf("<ssid>")+6, replyContent.lastIndexOf("</ssid>"));
		String escapedSsid = ssid.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		return replyContent.replace(ssid, escapedSsid);
	}
	/**
	 * Text events only remember the latest text; each end tag decides where it goes and then
	 * clears it, so an empty element stores an empty string. The lists are cleared first but mode
	 * is not, so a reply with no enable element keeps the earlier mode. Any parse error is logged
	 * and returns false, leaving the lists with what was read up to the failure.
	 */
	private boolean parseMacFilter(String xmlData) {

		XmlPullParser xmlParser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();        
			xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xmlData));
			int event = xmlParser.getEventType();
			String previous = "";

			macFilter.addresses.clear();
			macFilter.hostnames.clear();
			macFilter.enables.clear();
			boolean isFirst = true;

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.TEXT) {

					previous = xmlParser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					String str = xmlParser.getName();
					if( "enable".equals(str) ) {
						// The first enable tag holds the filter mode
						if (isFirst) {
							macFilter.mode = previous;
							isFirst = false;
						} else {
							macFilter.enables.add(previous);
						}
						previous = "";
					} else if( "addr".equals(str) ) {
						macFilter.addresses.add(previous);
						previous = "";
					} else if ("hostname".equals(str)) {
						macFilter.hostnames.add(previous);
						previous = "";
					} else {

						previous = "";
					}
				} 
				event = xmlParser.next();
			} 
		} catch (XmlPullParserException e) {
			TunnelSettings.logStageB(logTag, "parseMacFilterXML", e.getMessage());
			return false;
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "parseMacFilterXML", e.getMessage());
			return false;
		}

		return true;
	}
	/**
	 * Each non-blank text node must have at least four semicolon-separated parts: part 2 is the
	 * MAC and part 3 the event kind, matched by the prefix new, have or unwelcome. Other kinds are
	 * ignored. For example, a;b;00:11:22:33:44:55;unwelcome adds that MAC to unwelcomeDevices. A
	 * node with fewer parts throws, and the catch logs it and returns false with partial lists.
	 */
	private boolean parseTriggeredEvents(String xmlData) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();        
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xmlData));
			int event = xmlParser.getEventType();
			String previous = "";

			triggeredEvents.unwelcomeDevices.clear();
			triggeredEvents.newDevices.clear();
			triggeredEvents.knownDevices.clear();

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.TEXT) {

					String xmlValue = xmlParser.getText();
					// Text holding a line break, or a single space, is treated as formatting
					// between elements.
					if (xmlValue.contains("\n") || xmlValue.equals(" ")) {

					} else {
						String mac = xmlValue.split(";")[2];
						if (xmlValue.split(";")[3].startsWith("new")) {	//new

							triggeredEvents.newDevices.add(mac);
						} else if (xmlValue.split(";")[3].startsWith("have")) {	//known

							triggeredEvents.knownDevices.add(mac);
						} else if (xmlValue.split(";")[3].startsWith("unwelcome")) {	//unwelcome

							triggeredEvents.unwelcomeDevices.add(mac);
						}
					}
				} else if (event == XmlPullParser.START_TAG) {
					previous = xmlParser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					if (previous.equals(xmlParser.getName())) {
						previous = "";
					}
				}
				event = xmlParser.next();
			} //end while
		} catch (XmlPullParserException e) {
			TunnelSettings.logStageB(logTag, "parseTriggedEventHistoryXML", e.getMessage());
			return false;
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "parseTriggedEventHistoryXML", e.getMessage());
			return false;
		}

		return true;
	}
	/**
	 * Same last-text-then-end-tag scheme as parseMacFilter, except that mode comes from a mode
	 * element and every enable element is an entry value. mode also survives a reply without a
	 * mode element.
	 */
	private boolean parseWlanAcl(String xmlData) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();        
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xmlData));
			int event = xmlParser.getEventType();
			String previous = "";

			wlanAcl.addresses.clear();
			wlanAcl.enables.clear();
			wlanAcl.hostnames.clear();

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.TEXT) {

					previous = xmlParser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					String str = xmlParser.getName();
					if( "mode".equals(str) ) {
						wlanAcl.mode = previous;
						previous = "";
					} else if( "addr".equals(str) ) {
						wlanAcl.addresses.add(previous);
						previous = "";
					}  else if("hostname".equals(str)) {
						wlanAcl.hostnames.add(previous);
						previous = "";
					}else if( "enable".equals(str) ) {
						wlanAcl.enables.add(previous);
						previous = "";
					} else {

						previous = "";
					}
				} 
				event = xmlParser.next();
			} 
		} catch (XmlPullParserException e) {
			TunnelSettings.logStageB(logTag, "parseWlanAclXML", e.getMessage());
			return false;
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "parseWlanAclXML", e.getMessage());
			return false;
		}

		return true;
	}
	/**
	 * Fills fieldsArray by position, in document order. A start tag records its name, and a text
	 * node without a line break fills the next slot. An end tag that directly follows its own
	 * start tag fills the next slot with an empty string, so <r><a>x</a><b></b></r> gives x and an
	 * empty string. Text without a line break, even a lone space, takes a slot. Errors are logged,
	 * slots filled so far are kept, and true is returned either way.
	 */
	private boolean parseFields(String xmlData, int expectedFields, String[] fieldsArray) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();        
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xmlData));
			int event = xmlParser.getEventType();
			String previous = "";
			int fieldIndex = 0;
			while (fieldIndex <= expectedFields && event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.TEXT) {

					String xmlValue = xmlParser.getText();
					if (xmlValue.contains("\n")) {

						// Text containing a line break is skipped
					}else {

						fieldsArray[fieldIndex] = xmlValue;
						fieldIndex++;
						previous = "";
					}

				} else if (event == XmlPullParser.START_TAG) {
					previous = xmlParser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					// An element closed without text is an empty field
					if (previous.equals(xmlParser.getName())) {

						fieldsArray[fieldIndex] = "";
						fieldIndex++;
						previous = "";
					}
				}

				event = xmlParser.next();
			} 
		} catch (XmlPullParserException e) {
			TunnelSettings.logStageB(logTag, "parseXML", e.getMessage());
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "parseXML", e.getMessage());
		}

		return true;
	}
	/**
	 * Stores each leaf element's text under its tag name. The key is the latest start tag, cleared
	 * after a store or when text is empty, and an end tag stores only when it matches the key, so
	 * wrapper elements are skipped. For example, <r><ssid>home</ssid><dns></dns></r> stores
	 * ssid=home and dns as empty. Later elements with the same name overwrite earlier ones. The
	 * map is not cleared, so keys from earlier replies remain.
	 */
	private boolean parseXmlToMap(String xmlData, HashMap values) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();        
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(new StringReader(xmlData));
			int event = xmlParser.getEventType();
			String key = "";
			String value = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.TEXT) {

					value = xmlParser.getText();
					if (value == null || "".equals(value)) {
						key = "";
					}
				} else if (event == XmlPullParser.START_TAG) {
					key = xmlParser.getName().trim();
				} else if (event == XmlPullParser.END_TAG) {
					if (key.equals(xmlParser.getName())) {

						values.put(key, value);
						key = "";
						value = "";
					}
				} 

				// When next() throws, the current key is stored with an empty value and parsing
				// resumes with one more next(). If that call throws too, the outer catch ends the
				// parse.
				try {
					event = xmlParser.next();
				} catch (Exception e) {
					// Store an empty value for the broken element and go on
					values.put(key, "");
					event = xmlParser.next();
					TunnelSettings.logStageB(logTag, "parseXMLForMap", "---routerSettings---:error-" + xmlParser.getName());
				}
			} 
		} catch (XmlPullParserException e) {
			TunnelSettings.logStageB(logTag, "parseXMLForMap", e.getMessage());
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "parseXMLForMap", e.getMessage());
		}

		TunnelSettings.logStageC(logTag, "parseXMLForMap", "---routerSettings---:" + values.keySet().toString());
		return true;
	}

	/**
	 * Creates the single instance on the first call and returns the same object afterwards.
	 */
	public static RouterSettings getInstance() {
		if(instance == null) {
			instance = new RouterSettings();
		}
		return instance;
	}
	/**
	 * Each load method resets its section's flag before parsing, because freshly loaded values
	 * count as unedited. The result is whatever the parser returns.
	 */
	public boolean loadNetworkFields(String responseDataIfc) {
		networkChanged = false;
		return parseFields(responseDataIfc, RouterField.NETWORK_FIELDS_COUNT.ordinal(), networkValues);
	}

	public boolean loadInternetFields(String responseDataIfc) {
		internetChanged = false;
		return parseFields(responseDataIfc, InternetField.INTERNET_FIELDS_COUNT.ordinal(), internetValues);
	}

	public boolean loadWireless24(String responseDataIfc, String routerModel) {
		wireless24Changed = false;
		TunnelSettings.logStageC(logTag, "updateWireless", "updateWireless 24g config received");
		// The reply is flattened and its entities decoded to plain characters; &nbsp; is not
		// predefined in XML, so it must not reach the parser. escapeSsid then re-escapes only the
		// SSID text, so special characters in the network name do not break parsing.
		return parseXmlToMap(escapeSsid(responseDataIfc.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "").replaceAll("&amp;", "&").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&#39;", "'").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&nbsp;", " ")), wireless24Values);
	}

	/**
	 * Escapes every &, ' and " of the raw reply without first decoding existing entities, then
	 * passes the result through escapeSsid.
	 */
	public boolean loadWireless5(String responseDataIfc, String routerModel) {
		wireless5Changed = false;
		TunnelSettings.logStageC(logTag, "updateWireless5g", "updateWireless 5g config received");
		return parseXmlToMap(escapeSsid(responseDataIfc.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "").replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;")), wireless5Values);
	}

	public boolean loadWlanAcl(String responseDataIfc) {
		return this.parseWlanAcl(responseDataIfc);
	}

	public boolean loadMacFilter(String responseDataIfc) {
		return this.parseMacFilter(responseDataIfc);
	}

	public boolean loadDnsQueries(String responseDataIfc) {
		return this.parseDnsQuery(responseDataIfc);
	}

	/**
	 * For every model except the one named here, the reply is flattened and its &, ' and " are
	 * escaped before parsing. For that model the reply is parsed as received. routerModel must not
	 * be null. The whole reply is logged at stage C.
	 */
	public boolean loadTriggeredEvents(String responseDataIfc, String routerModel) {
		TunnelSettings.logStageC(logTag, "updateTriggedEventHistory", "config = " + responseDataIfc);
		String xmlString;
		if(!routerModel.equals("DIR-865L")){

			xmlString = responseDataIfc.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "").replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;");
		}else {

			xmlString = responseDataIfc;
		}
		return parseTriggeredEvents(xmlString);
	}

	/**
	 * Every slot is first set to an empty string, so records beyond the reply read as empty;
	 * getDhcpClientCount relies on this to find the end of the list. parseFields then fills up to
	 * 1518 slots in order.
	 */
	public boolean loadDhcpClients(String responseDataIfc) {

		for (int i=0; i<(DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal()*(this.getMaxDhcpClients())); i++) {
			dhcpClientValues[i] = "";
		}

		return parseFields(responseDataIfc, 
				DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal()*(this.getMaxDhcpClients()),
				dhcpClientValues);
	}

	public boolean loadAdminFields(String responseDataIfc) {
		adminChanged = false;
		return parseFields(responseDataIfc, AdminField.ADMIN_FIELDS_COUNT.ordinal(), adminValues);
	}

	public boolean loadEmailFields(String responseDataIfc) {
		emailChanged = false;
		return parseFields(responseDataIfc, EmailField.EMAIL_FIELDS_COUNT.ordinal(), emailValues);
	}

	public boolean loadLogFields(String responseDataIfc) {
		logChanged = false;
		return parseFields(responseDataIfc, LogField.LOGOPT_FIELDS_COUNT.ordinal(), logValues);
	}

	/**
	 * Counts slots from the start until the first one holding an empty string, then divides by
	 * six, dropping a partly filled record. For example, a first empty slot at 13 gives 2. Null
	 * slots count as filled, so an array with no empty-string slot yields 24.
	 */
	public int getPortForwardCount() {

		int i=0;
		while (i<PortForwardField.PORTFORWARDING_FIELDS_COUNT.ordinal()*(24) 
				&& portForwardValues[i]!="" ) i++;

		return i/PortForwardField.PORTFORWARDING_FIELDS_COUNT.ordinal();
	}
	/**
	 * Checks only the first slot of each record, the IP address, stepping six slots at a time.
	 * With IPs in records 0 and 1 and an empty string at slot 12, the count is 2. Returns at most
	 * 253.
	 */
	public int getDhcpClientCount() {

		int i=0;
		while (i<DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal()*(getMaxDhcpClients()) 
				&& dhcpClientValues[i]!="") {
			i=i+DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal();
		}

		return i/DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal();
	}
	public int getUnwelcomeCount() {
		return triggeredEvents.unwelcomeDevices.size();
	}
	public int getMacFilterCount() {
		return macFilter.addresses.size();
	}
	public String getMacFilterMode() {
		return macFilter.mode;
	}
	/**
	 * The index must be below getMacFilterCount, or elementAt throws.
	 */
	public String getMacFilterAddr(int id) {
		return (String) macFilter.addresses.elementAt(id);
	}
	public String getMacFilterHostname(int id) {
		return (String) macFilter.hostnames.elementAt(id);
	}
	public int getWlanAclCount() {
		return wlanAcl.addresses.size();
	}
	public String getUnwelcomeDevice(int index) {
		return (String) triggeredEvents.unwelcomeDevices.elementAt(index);
	}
	/**
	 * Looks the value up by the enum's element name. Returns null when no parsed reply held that
	 * element.
	 */
	public String getWireless24Value(Wireless24Field fieldId) {
		return (String) wireless24Values.get(fieldId.getValue());
	}
	/**
	 * remindIfUnsaved runs first. The flag then comes from HashMap.equals against the snapshot,
	 * which is false while no snapshot exists.
	 */
	public void setWireless24Value(Wireless24Field fieldId, String value) {
		remindIfUnsaved();
		wireless24Values.put(fieldId.getValue(), value);
		if (!wireless24Values.equals(wireless24Saved)) {
			wireless24Changed = true;
		} else {
			wireless24Changed = false;
		}
	}

	public String getWireless5Value(Wireless5Field fieldId) {
		return (String) wireless5Values.get(fieldId.getValue());
	}
	public void setWireless5Value(Wireless5Field fieldId, String value) {
		remindIfUnsaved();
		wireless5Values.put(fieldId.getValue(), value);
		if (!wireless5Values.equals(wireless5Saved)) {
			wireless5Changed = true;
		} else {
			wireless5Changed = false;
		}
	}
	public String getWlanAclAddr(int index) {
		return (String) wlanAcl.addresses.elementAt(index);
	}

	/**
	 * Appends to all three vectors so they stay index-aligned. Unlike the scalar setters, no
	 * reminder check runs here.
	 */
	public void addMacFilterEntry(String newAddress, String newHostname, String newEnable) {
		macFilter.addresses.add(newAddress);
		macFilter.hostnames.add(newHostname);
		macFilter.enables.add(newEnable);

		//Update change flag
		if (!macFilter.equals(macFilterSaved)) {
			macFilterChanged = true;
		} else {
			macFilterChanged = false;
		}
	}
	/**
	 * An index at or past the end appends rather than placing the entry at that index: with two
	 * entries, index 5 becomes entry 2. Otherwise the entry at index is overwritten in all three
	 * lists.
	 */
	public void setMacFilterEntry(int index, String newAddress, String newHostname, String newEnable) {

		if(index>=macFilter.addresses.size()){
			macFilter.addresses.add(newAddress);
			macFilter.hostnames.add(newHostname);
			macFilter.enables.add(newEnable);
		}else {
			macFilter.addresses.set(index,newAddress);
			macFilter.hostnames.set(index,newHostname);
			macFilter.enables.set(index,newEnable);
		}

		//Update change flag
		if (!macFilter.equals(macFilterSaved)) {
			macFilterChanged = true;
		} else {
			macFilterChanged = false;
		}
	}
	/**
	 * Removes the entry from the address and enable lists and recomputes wlanAclChanged. The index
	 * must exist.
	 */
	public void removeWlanAclEntry(int index) {
		wlanAcl.addresses.remove(index);
		wlanAcl.enables.remove(index);

		//Update change flag
		if (!wlanAcl.equals(wlanAclSaved)) {
			wlanAclChanged = true;
		} else {
			wlanAclChanged = false;
		}
	}

	/**
	 * Same append-or-overwrite rule as setMacFilterEntry, applied to addresses and enables.
	 */
	public void setWlanAclEntry(int index, String newAddress, String newEnable) {
		if(index>=wlanAcl.addresses.size()){
			wlanAcl.addresses.add(newAddress);
			wlanAcl.enables.add(newEnable);
		}else {
			wlanAcl.addresses.set(index,newAddress);
			wlanAcl.enables.set(index,newEnable);
		}

		//Update change flag
		if (!wlanAcl.equals(wlanAclSaved)) {
			wlanAclChanged = true;
		} else {
			wlanAclChanged = false;
		}
	}
	/**
	 * Each fill method clears the caller's map, writes settingsChanged=1, then writes request
	 * parameter names with the current live values. Null values go into the map as null.
	 */
	public void fillNetworkParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("config.lan_network_address", networkValues[RouterSettings.RouterField.LAN_NETWROK_ADDRESS.ordinal()]);
		values.put("config.dhcp_server_enabled", networkValues[RouterSettings.RouterField.DHCP_SERVER_ENABLED.ordinal()]);
	}

	public void fillAdminParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("config.web_server_allow_wan_http", adminValues[RouterSettings.AdminField.WEB_SERVER_ALLOW_WAN_HTTP.ordinal()]);	
		values.put("config.web_server_wan_port_http", adminValues[RouterSettings.AdminField.WEB_SERVER_WAN_PORT_HTTP.ordinal()]);
	}

	/**
	 * Mode is sent as 2 whatever mode was parsed. Entry i becomes entry_enable_i, mac_i,
	 * mac_hostname_i and sched_name_i, with colons removed from the address, so 00:11:22:33:44:55
	 * is sent as 001122334455. Each address must be non-null.
	 */
	public void fillMacFilterParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("macFltMode", "2");

		for (int i = 0; i<getMacFilterCount(); i++) {
			String entry_enable = "entry_enable_" + Integer.toString(i);
			String mac = "mac_" + Integer.toString(i);
			String hostname = "mac_hostname_" + Integer.toString(i);
			String schedule = "sched_name_" + Integer.toString(i);

			String newMac = ((String)macFilter.addresses.elementAt(i));
			String fmtMac = newMac.replace(":", "");
			values.put(entry_enable, (String)macFilter.enables.elementAt(i));
			values.put(mac, fmtMac);
			values.put(hostname, (String) macFilter.hostnames.elementAt(i));
			values.put(schedule, "Always");
		}
	}

	/**
	 * Sends mode 1 and, for each entry, its enable value, the address as stored under mac_addr_i
	 * and without colons under mac_i. Indices from the entry count up to 24 are then written as
	 * disabled and blank, so with three entries indices 3 to 24 are cleared. With 25 or more
	 * entries no padding is added.
	 */
	public void fillWlanAclParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("macFltMode", "1");

		for (int i=0; i<getWlanAclCount(); i++) {
			String addr = "mac_addr_" + Integer.toString(i);
			String mac = "mac_" + Integer.toString(i);


			values.put("entry_enable_" + Integer.toString(i),  (String)wlanAcl.enables.elementAt(i));
			values.put(addr, (String)wlanAcl.addresses.elementAt(i));

			String newMac = ((String)wlanAcl.addresses.elementAt(i));
			String fmtMac = newMac.replace(":", "");
			values.put(mac,fmtMac);
		}
		for (int i= getWlanAclCount(); i < 25 ; i++) {

			String addr = "mac_addr_" + Integer.toString(i);
			String mac = "mac_" + Integer.toString(i);
			values.put("entry_enable_"+Integer.toString(i),  "0");
			values.put(addr,"");
			values.put(mac,"");
		}

	}

	/**
	 * For each counted record, WAN_PORT and LAN_PORT must have the form start-end: 80-90 sends
	 * public_port_i=80 and public_port_to_i=90. A value with no dash splits into one part, and
	 * reading part [1] throws. The index key is overwritten on each pass and ends as the record
	 * count. Schedule and used are fixed.
	 */
	public void fillPortForwardParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");

		for (int i=0; i<getPortForwardCount(); i++) {
			String enabled = "enabled_"+Integer.toString(i);
			String used = "used_"+Integer.toString(i);
			String name = "name_" + Integer.toString(i);
			String publicPort = "public_port_"+Integer.toString(i);
			String publicPortTo = "public_port_to_" + Integer.toString(i);
			String schedule = "sched_name_" + Integer.toString(i);
			String ip = "ip_"+Integer.toString(i);
			String privatePort = "private_port_"+Integer.toString(i);
			String hidden_privatePortTo = "hidden_private_port_to_" + Integer.toString(i);
			String protocal = "protocal_" + Integer.toString(i);
			String[] ports  = getPortForwardField(RouterSettings.PortForwardField.WAN_PORT, i).split("-");
			String[] lanPorts =getPortForwardField(RouterSettings.PortForwardField.LAN_PORT, i).split("-");

			values.put("index", Integer.toString(i+1));
			values.put(enabled, getPortForwardField(RouterSettings.PortForwardField.ON_OFF, i));
			values.put(used, "1");
			values.put(name, getPortForwardField(RouterSettings.PortForwardField.NAME, i));
			values.put(publicPort, ports[0]);
			values.put(publicPortTo, ports[1]);
			values.put(schedule, "Always");
			values.put(ip, getPortForwardField(RouterSettings.PortForwardField.IP, i));
			values.put(privatePort, lanPorts[0]);
			values.put(hidden_privatePortTo, lanPorts[1]);
			values.put(protocal, getPortForwardField(RouterSettings.PortForwardField.PROTOCOL, i));
		}
	}

	/**
	 * log_enable is derived, not taken from LOG_ENABLE. It is 1 when any of user login, firmware
	 * upgrade or wireless warning is "1", so 0, 1, 0 gives 1, and 0 otherwise. These three values
	 * must be non-null.
	 */
	public void fillLogParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		if((logValues[RouterSettings.LogField.LOG_USERLOGINFO.ordinal()].equals("1")) || (logValues[RouterSettings.LogField.LOG_FWUPGRADE.ordinal()].equals("1")) || (logValues[RouterSettings.LogField.LOG_WIRELESSWARN.ordinal()].equals("1")) ){
			values.put("config.log_enable","1");
		}else{
			values.put("config.log_enable","0");
		}

		values.put("config.log_userloginfo", logValues[RouterSettings.LogField.LOG_USERLOGINFO.ordinal()]);
		values.put("config.log_fwupgrade", logValues[RouterSettings.LogField.LOG_FWUPGRADE.ordinal()]);
		values.put("config.log_wirelesswarn", logValues[RouterSettings.LogField.LOG_WIRELESSWARN.ordinal()]);
	}

	/**
	 * Writes the stored syslog and SMTP settings with smtp_email_action false. The three log_opt
	 * flags are sent as true instead of the stored values.
	 */
	public void fillEmailParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("config.log_to_syslog", emailValues[RouterSettings.EmailField.CONFIG_LOG_TO_SYSLOG.ordinal()]);
		values.put("config.log_syslog_addr", emailValues[RouterSettings.EmailField.CONFIG_LOG_SYSLOG_ADDR.ordinal()]);
		values.put("log_opt_system", "true");
		values.put("log_opt_dropPackets", "true");
		values.put("log_opt_SysActivity", "true");

		values.put("config.smtp_email_addr",emailValues[RouterSettings.EmailField.SMTP_EMAIL_ADDR.ordinal()]);
		values.put("config.smtp_email_subject",emailValues[RouterSettings.EmailField.SMTP_EMAIL_SUBJECT.ordinal()]);
		values.put("config.smtp_email_from_email_addr",emailValues[RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]);
		values.put("config.smtp_email_server_addr",emailValues[RouterSettings.EmailField.SMTP_EMAIL_SERVER_ADDR.ordinal()]);
		values.put("config.smtp_email_acc_name",emailValues[RouterSettings.EmailField.SMTP_EMAIL_ACC_NAME.ordinal()]);
		values.put("config.smtp_email_pass",emailValues[RouterSettings.EmailField.SMTP_EMAIL_PASS.ordinal()]);
		values.put("config.smtp_email_action","false");

		values.put("config.smtp_email_port",emailValues[RouterSettings.EmailField.SMTP_EMAIL_PORT.ordinal()]);
		values.put("config.smtp_email_secret",emailValues[RouterSettings.EmailField.SMTP_EMAIL_SECRET.ordinal()]);

		values.put("config.smtp_email_enable_smtp_auth",emailValues[RouterSettings.EmailField.SMTP_EMAIL_ENABLE_SMTP_AUTH.ordinal()]);

	}

	/**
	 * Same parameters as fillEmailParams, except that smtp_email_action is true and SMTP
	 * authentication is sent as true whatever is stored.
	 */
	public void fillEmailSendParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("config.log_to_syslog", emailValues[RouterSettings.EmailField.CONFIG_LOG_TO_SYSLOG.ordinal()]);
		values.put("config.log_syslog_addr", emailValues[RouterSettings.EmailField.CONFIG_LOG_SYSLOG_ADDR.ordinal()]);
		values.put("log_opt_system", "true");
		values.put("log_opt_dropPackets", "true");
		values.put("log_opt_SysActivity", "true");
		values.put("config.smtp_email_addr",emailValues[RouterSettings.EmailField.SMTP_EMAIL_ADDR.ordinal()]);
		values.put("config.smtp_email_subject",emailValues[RouterSettings.EmailField.SMTP_EMAIL_SUBJECT.ordinal()]);
		values.put("config.smtp_email_from_email_addr",emailValues[RouterSettings.EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]);
		values.put("config.smtp_email_server_addr",emailValues[RouterSettings.EmailField.SMTP_EMAIL_SERVER_ADDR.ordinal()]);
		values.put("config.smtp_email_acc_name",emailValues[RouterSettings.EmailField.SMTP_EMAIL_ACC_NAME.ordinal()]);
		values.put("config.smtp_email_pass",emailValues[RouterSettings.EmailField.SMTP_EMAIL_PASS.ordinal()]);
		values.put("config.smtp_email_action","true");
		values.put("config.smtp_email_port",emailValues[RouterSettings.EmailField.SMTP_EMAIL_PORT.ordinal()]);
		values.put("config.smtp_email_secret",emailValues[RouterSettings.EmailField.SMTP_EMAIL_SECRET.ordinal()]);

		values.put("config.smtp_email_enable_smtp_auth","true");
	}

	/**
	 * Sends only fixed values; nothing from the stored settings.
	 */
	public void fillStaParams(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("Sta_type", "0");
		values.put("Sta_reboot","1");

	}

	/**
	 * Maps stored wireless values to request names; hidden SSID, WEP auth type and WEP format are
	 * fixed. Cipher is passed on only when it is 1, 2 or 3, otherwise 3 is sent, so null and 4
	 * both give 3. PSK type 1 is kept and anything else, null included, becomes 2. The F_WPS_PSK
	 * value is sent as f_wpa_psk.
	 */
	public void fillWireless24Params(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("f_enable",(String) wireless24Values.get(Wireless24Field.WIRELESS_STA.getValue()));
		values.put("f_channel",(String) wireless24Values.get(Wireless24Field.CHANNEL.getValue()));
		values.put("f_auto_channel",(String) wireless24Values.get(Wireless24Field.F_AUTO_CHANNEL.getValue()));
		values.put("f_ap_hidden","0");
		values.put("f_ssid",(String) wireless24Values.get(Wireless24Field.SSID.getValue()));
		values.put("f_authentication",(String) wireless24Values.get(Wireless24Field.F_AUTHENTICATION.getValue()));

		values.put("f_wep_auth_type","1");

		//Get cipher type and set it. check if valid, else set to default
		String cipher = (String) wireless24Values.get(Wireless24Field.CIPHER_TYPE.getValue());
		if(cipher == null || ( !cipher.equals("1") && !cipher.equals("2") && !cipher.equals("3") ) ){
			values.put("f_cipher", "3");
		}else{
			values.put("f_cipher", cipher);
		}

		values.put("f_wep_len",(String) wireless24Values.get(Wireless24Field.F_WEP_LEN.getValue()));
		values.put("f_wep_format","1");
		values.put("f_wep_def_key",(String) wireless24Values.get(Wireless24Field.F_WEP_DEF_KEY.getValue()));
		values.put("f_wep",(String) wireless24Values.get(Wireless24Field.F_WEP.getValue()));
		values.put("f_wpa_psk",(String) wireless24Values.get(Wireless24Field.F_WPS_PSK.getValue()));

		String pskType = (String) wireless24Values.get(Wireless24Field.F_WPA_PSK_TYPE.getValue());
		if (pskType != null && pskType.equals("1")) {

			values.put("f_wpa_psk_type",pskType);
		} else {

			values.put("f_wpa_psk_type","2");
		}

		values.put("f_radius_ip1",(String) wireless24Values.get(Wireless24Field.F_RADIUS_IP1.getValue()));
		values.put("f_radius_port1",(String) wireless24Values.get(Wireless24Field.F_RADIUS_PORT1.getValue()));
		values.put("f_radius_secret1",(String) wireless24Values.get(Wireless24Field.F_RADIUS_SECRET1.getValue()));

	}
	/**
	 * Same rules as fillWireless24Params, applied to wireless5Values.
	 */
	public void fillWireless5Params(HashMap values) {

		values.clear();
		values.put("settingsChanged", "1");
		values.put("f_enable",(String) wireless5Values.get(Wireless5Field.WIRELESS_STA.getValue()));
		values.put("f_channel",(String) wireless5Values.get(Wireless5Field.CHANNEL.getValue()));
		values.put("f_auto_channel",(String) wireless5Values.get(Wireless5Field.F_AUTO_CHANNEL.getValue()));
		values.put("f_ap_hidden","0");
		values.put("f_ssid",(String) wireless5Values.get(Wireless5Field.SSID.getValue()));
		values.put("f_authentication",(String) wireless5Values.get(Wireless5Field.F_AUTHENTICATION.getValue()));

		values.put("f_wep_auth_type","1");

		//Get cipher type and set it. check if valid, else set to default
		String cipher = (String) wireless5Values.get(Wireless5Field.CIPHER_TYPE.getValue());
		if(cipher == null || ( !cipher.equals("1") && !cipher.equals("2") && !cipher.equals("3") ) ){
			values.put("f_cipher", "3");
		}else{
			values.put("f_cipher", cipher);
		}

		values.put("f_wep_len",(String) wireless5Values.get(Wireless5Field.F_WEP_LEN.getValue()));
		values.put("f_wep_format","1");
		values.put("f_wep_def_key",(String) wireless5Values.get(Wireless5Field.F_WEP_DEF_KEY.getValue()));
		values.put("f_wep",(String) wireless5Values.get(Wireless5Field.F_WEP.getValue()));
		values.put("f_wpa_psk",(String) wireless5Values.get(Wireless5Field.F_WPS_PSK.getValue()));

		String pskType = (String) wireless5Values.get(Wireless5Field.F_WPA_PSK_TYPE.getValue());
		if (pskType != null && pskType.equals("1")) {

			values.put("f_wpa_psk_type",pskType);
		} else {

			values.put("f_wpa_psk_type","2");
		}

		values.put("f_radius_ip1",(String) wireless5Values.get(Wireless5Field.F_RADIUS_IP1.getValue()));
		values.put("f_radius_port1",(String) wireless5Values.get(Wireless5Field.F_RADIUS_PORT1.getValue()));
		values.put("f_radius_secret1",(String) wireless5Values.get(Wireless5Field.F_RADIUS_SECRET1.getValue()));

	}


	/**
	 * Scans the MAC slot of each record (slots 1, 7, 13 and so on up to the array end), ignoring
	 * case. Null slots never match, and mac must be non-null.
	 */
	private boolean hasDhcpClientMac(String mac) {

		boolean hasMac = false;
		int count = this.dhcpClientValues.length;
		for (int i = 1; i < count; i+=6) {

			if (mac.equalsIgnoreCase(this.dhcpClientValues[i])) {

				hasMac = true;
				break;
			}
		}

		return hasMac;
	}

	/**
	 * Searches the unwelcome list ignoring case. It goes through getInstance, which returns this
	 * same object because the constructor is called only there.
	 */
	private boolean isUnwelcomeDevice(String mac) {

		boolean isUnwelcome = false;
		int count = getInstance().getUnwelcomeCount();
		for (int i = 0; i < count; i++) {

			if (mac.equalsIgnoreCase(getInstance().getUnwelcomeDevice(i))) {

				isUnwelcome = true;
				break;
			}
		}

		return isUnwelcome;
	}

	/**
	 * Adds a DHCP record for the chosen filter entry unless its MAC is already among the clients
	 * or in the unwelcome list. The record goes at getDhcpClientCount()*6, the first record whose
	 * IP slot is empty, with fixed text for the IP and "temp" in the last three fields, so the
	 * next count includes it. A free record must exist: with 253 clients the offset is 1518 and
	 * the write throws.
	 */
	public void reserveDhcpClient(int indexMacFilter) {

		String mac = (String) macFilter.addresses.get(indexMacFilter);
		String name = (String) macFilter.hostnames.get(indexMacFilter);

		if(!hasDhcpClientMac(mac) && !isUnwelcomeDevice(mac)) {

			//Set data in first empty entry find
			int offset = DhcpClientField.DHCPCLIENT_FIELDS_COUNT.ordinal()*this.getDhcpClientCount();
			this.dhcpClientValues[0+offset] = "-  .  -  .  -  .  -";
			this.dhcpClientValues[1+offset] = mac;
			this.dhcpClientValues[2+offset] = name;
			this.dhcpClientValues[3+offset] = "temp";
			this.dhcpClientValues[4+offset] = "temp";
			this.dhcpClientValues[5+offset] = "temp";
		}
	}

	/**
	 * Runs before the new value is written, so hasUnsavedChanges reflects the state before this
	 * edit. It reads REMIND from the RouterSetting preferences, which counts as true when absent,
	 * and calls showReminder only when no section flag is set. context must be set first.
	 */
	private void remindIfUnsaved(){

		SharedPreferences sp;

		sp = context.getSharedPreferences("RouterSetting", 0);

		if(hasUnsavedChanges() == false && sp.getBoolean("REMIND", true)==true){
			showReminder();
		}
	}

	private void showReminder(){

	}

	/**
	 * True when any of the ten section flags is set.
	 */
	public boolean hasUnsavedChanges(){

		return
				networkChanged |
				internetChanged |
				wireless24Changed |
				wireless5Changed |
				macFilterChanged |
				wlanAclChanged |
				adminChanged |
				portForwardChanged |
				emailChanged |
				logChanged;

	}

	public void setContext(Context context){
		this.context = context;
	}

	/**
	 * Clears every flag without touching any values. The constructor and restoreSaved both use it.
	 */
	public void resetChangeFlags(){

		networkChanged = false;
		internetChanged = false;
		wireless24Changed = false;
		wireless5Changed = false;
		macFilterChanged = false;
		wlanAclChanged = false;
		adminChanged = false;
		portForwardChanged = false;
		emailChanged = false;
		logChanged = false;

	}

	/**
	 * Throws until saveSettings has run once, since the snapshots start null. Each restore copies
	 * the snapshot again, so edits made after restoring leave it intact. Internet, DHCP client,
	 * DNS and event data are not snapshotted and keep their current contents.
	 */
	public void restoreSaved(){

		this.resetChangeFlags();

		networkValues = networkSaved.clone();
		wireless24Values = (HashMap)wireless24Saved.clone();
		wireless5Values = (HashMap)wireless5Saved.clone();
		macFilter = macFilterSaved.clone();
		wlanAcl = wlanAclSaved.clone();
		adminValues = adminSaved.clone();
		portForwardValues = portForwardSaved.clone();
		emailValues = emailSaved.clone();
		logValues = logSaved.clone();

	}

	/**
	 * Array and map clones are shallow but hold only strings, and MacFilter and WlanAcl copy their
	 * vectors, so later edits to live values never reach the snapshot. Change flags are left as
	 * they are.
	 */
	public void saveSettings(){

		networkSaved = networkValues.clone();
		wireless24Saved = (HashMap)wireless24Values.clone();
		wireless5Saved = (HashMap)wireless5Values.clone();
		macFilterSaved = macFilter.clone();
		wlanAclSaved = wlanAcl.clone();
		adminSaved = adminValues.clone();
		portForwardSaved = portForwardValues.clone();
		emailSaved = emailValues.clone();
		logSaved = logValues.clone();
	}

	/**
	 * Compares element by element; equal first elements that are "false" end the comparison as
	 * equal. For example, false, 80 and false, 8080 compare equal, while true, 80 and true, 8080
	 * do not. Null arrays or differing lengths compare unequal.
	 */
	public boolean isSameAdminValues(String[] a, String[] b) {

		if ((a==null) || (b==null)) return false;
		if (a.length != b.length) return false;

		for (int i=0; i<a.length; i++) {

			if (a[i].equals(b[i])) {

				// WAN access disabled on both sides: the remaining fields do not matter
				if (i==0 && a[i].equals("false")) {
					return true;
				}
			} else {

				return false;
			}
		}

		return true;
	}
	/**
	 * Exact element-by-element equality. A null array or a length difference counts as unequal.
	 */
	public boolean isSameEmailValues(String[] a, String[] b) {
		if ((a==null) || (b==null)) return false;
		if (a.length != b.length) return false;


		for (int i=0; i<a.length; i++) {

			if (a[i].equals(b[i])) {

			} else {

				return false;
			}
		}			

		return true;
	}
	/**
	 * For example, "", 1, 0, 0 and 0, 1, 0, 0 compare equal. A null array or a length difference
	 * counts as unequal.
	 */
	public boolean isSameLogValues(String[] a, String[] b) {
		if ((a==null) || (b==null)) return false;
		if (a.length != b.length) return false;


		for (int i=0; i<a.length; i++) {

			String tmpa = a[i];
			String tmpb = b[i];
			// Empty values count as "0"
			if(tmpa == ""){
				tmpa = "0";
			}

			if(tmpb == ""){
				tmpb = "0";
			}

			if (tmpa.equals(tmpb)) {
			} else {

				return false;
			}
		}			

		return true;
	}

	public boolean isNetworkChanged() {
		return networkChanged;
	}

	public boolean isInternetChanged() {
		return internetChanged;
	}

	public boolean isWireless24Changed() {
		return wireless24Changed;
	}

	public boolean isWireless5Changed() {
		return wireless5Changed;
	}

	public boolean isMacFilterChanged() {
		return macFilterChanged;
	}

	public boolean isWlanAclChanged() {
		return wlanAclChanged;
	}

	public boolean isAdminChanged() {
		return adminChanged;
	}

	public boolean isPortForwardChanged() {
		return portForwardChanged;
	}

	public boolean isEmailChanged() {
		return emailChanged;
	}

	public boolean isLogChanged() {
		return logChanged;
	}

	/**
	 * True when the MAC filter or the WLAN access list has pending edits.
	 */
	public boolean isAccessChanged() {
		return macFilterChanged | wlanAclChanged;
	}
}
