/*
 * Represents one DCP message: a class type followed by semicolon-separated key=value pairs. parse
 * decodes received text with the shared codec, strips the length prefix up to the first comma and
 * splits the rest. setMessage splits plain text for sending, and encodeMessage adds the length
 * prefix and encodes it. Text with fewer than three tokens gives null, as does any later token
 * that lacks '='.
 */
package com.drarano.mydlinkbase.dcp;

import com.drarano.mydlinkbase.util.Base64EncoderDecoder;

import java.util.HashMap;
import java.util.StringTokenizer;

public class DCPMessage {
	/**
	 * parse and encodeMessage share this codec, so both directions use the same alphabet and extra
	 * character.
	 */
	private static Base64EncoderDecoder enc = new Base64EncoderDecoder("qazwersdfxcvbgtyhnmjklpoiu5647382910+/POIKLMJUYTGHNBVFREWSDCXZAQ", '$');
	private String class_type = null;
	private String message = null;
	private HashMap<String, String> params = null;
	
	private DCPMessage(String type) {
		class_type = type;
		setParams(new HashMap<String, String>());
	}
	
	public static DCPMessage parse(String string) {
		DCPMessage result = null;
		String decstr = enc.decode(string);
		if(string == null || string.length() == 0)
			return null;
		else if(decstr == null || decstr.indexOf(",") < 0)
			return null;
		else {
			// strip the length prefix
			decstr = decstr.substring(decstr.indexOf(",") + 1);

			// class 4 replies carry a comma separated list; turn it into a single L= parameter
			if(decstr.startsWith("4;") && !decstr.contains("&") && !decstr.contains("R=") && decstr.contains(",")) {
				// The first comma starts the list. Later commas become '&', and semicolons inside
				// the list become ','. For example, "4;M=m,a;1,b;2" becomes "4;M=m;L=a,1&b,2".
				String[] s = decstr.replaceFirst(",", ";L=").replaceAll(",", "&").split(";L=");
				// A trailing comma, as in "4;M=m,", leaves nothing after ";L=", so split gives one
				// part and the message is rejected.
				if(s.length < 2)
					return null;
				String s1 = s[1].replaceAll(";", ",");
				decstr = s[0] + ";L=" + s1;
			}
			StringTokenizer st = new StringTokenizer(decstr, ";");
			// With fewer than three tokens, result stays null and null is returned.
			if(st.countTokens() >= 3) {
				result = new DCPMessage(st.nextToken());
				result.message = decstr;
				while(st.hasMoreTokens()) {
					try {
						String token = st.nextToken();
						// A token without '=' makes indexOf return -1, so substring throws and the
						// whole message is rejected.
						String key = token.substring(0, token.indexOf("="));
						String value = token.substring(token.indexOf("=") + 1);
						result.put(key, value);
					} catch(IndexOutOfBoundsException e) {
						return null;
					}
				}
			}
			return result;
		}
	}
	
	public static DCPMessage setMessage(String string) {
		StringTokenizer st = new StringTokenizer(string, ";");
		DCPMessage result = null;
		int token_count = st.countTokens();
		if(token_count >= 3) {
			result = new DCPMessage(st.nextToken());
			result.message = string;
			while(st.hasMoreTokens()) {
				try {
					String token = st.nextToken();
					String key = token.substring(0, token.indexOf("="));
					String value = token.substring(token.indexOf("=") + 1);
					result.put(key, value);
				} catch(IndexOutOfBoundsException e) {
					return null;
				}
			}
		}
		return result;
	}
	
	public void put(String key, String value) {
		getParams().put(key, value);
	}
	
	public String get(String key) {
		return getParams().containsKey(key)?getParams().get(key):null;
	}
	
	public String getClassType() {
		return class_type;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String encodeMessage() {
		// The prefix counts the characters of message. "4;M=m;X=1" (9 characters) is encoded as
		// "9,4;M=m;X=1", and parse strips that prefix again.
		String source = message.length() + "," + message;
		return enc.encode(source);
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

}
