/*
 * Maps text-session command words to CommandType values and formats outgoing commands. commandMap
 * is static but is filled in the private constructor, so it stays null until getInstance has run
 * once. TextSessionThread looks up the first word of each received message here, and an unknown
 * word gives null.
 */
package app.rentefen;

import java.util.HashMap;
import java.util.Map;

public class TextCommands {
	public enum CommandType {
		// Commands from server
		EACK,
		EKICKBYSERVER,
		EPROFILEINFO,
		EEVENTACTIONINFO,
		ETEXTTRANSACTION,
		ETEXTCONNECTDATA,

		// Commands from client
		EUSERLOGOUT,
		EKEEPALIVE,
		ETEXTTESTCONNECT,
		ETEXTCONNECT,
		ETEXTDISCONNECT,
	}

	public static TextCommands instance;
	public static Map commandMap;

	public static String formatCommand(String command) {
		// Adds the protocol tag and an empty-body header. "KEEPALIVE" becomes "KEEPALIVE
		// NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n", which the reader parses as one message
		// with no body.
		return command + " NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n";
	}
	
	public static TextCommands getInstance() {
		// Built on the first call; later calls return the same instance.
		if (instance == null) {
			instance = new TextCommands();
		}

		return instance;
	}

	private TextCommands() {
		commandMap = new HashMap();
		commandMap.put("ACK", CommandType.EACK);
		commandMap.put("KICKBYSERVER", CommandType.EKICKBYSERVER);
		commandMap.put("PROFILEINFO", CommandType.EPROFILEINFO);
		commandMap.put("EVENTACTIONINFO", CommandType.EEVENTACTIONINFO);
		commandMap.put("TEXTTRANSACTION", CommandType.ETEXTTRANSACTION);
		commandMap.put("TEXTCONNECTDATA", CommandType.ETEXTCONNECTDATA);
		commandMap.put("USERLOGOUT", CommandType.EKEEPALIVE);
		commandMap.put("KEEPALIVE", CommandType.EKEEPALIVE);
		commandMap.put("TEXTTESTCONNECT", CommandType.ETEXTTESTCONNECT);
		commandMap.put("TEXTCONNECT", CommandType.ETEXTCONNECT);
		commandMap.put("TEXTDISCONNECT", CommandType.ETEXTDISCONNECT);
	}

	public CommandType findCommand(String command) {
		return (CommandType)commandMap.get(command);
	}
}
