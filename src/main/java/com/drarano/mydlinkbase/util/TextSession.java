/*
 * Maps command words of a text session protocol to CommandType values and builds the text of an
 * outgoing command. The private constructor of the single lazily created instance fills the shared
 * static lookup map, so getCommandType works once getInstance has run. genCommand is static and
 * needs no instance.
 */
package com.drarano.mydlinkbase.util;

import java.util.HashMap;
import java.util.Map;

public class TextSession {

	public static final String ACK = "ACK";
	public static final String KICKBYSERVER = "KICKBYSERVER";
	public static final String PROFILEINFO = "PROFILEINFO";
	public static final String EVENTACTIONINFO = "EVENTACTIONINFO";
	public static final String TEXTTRANSACTION = "TEXTTRANSACTION";
	public static final String TEXTCONNECTDATA = "TEXTTRANSACTION";
	public static final String USERLOGOUT = "USERLOGOUT";
	public static final String KEEPALIVE = "KEEPALIVE";
	public static final String TEXTTESTCONNECT = "TEXTTESTCONNECT";
	public static final String TEXTCONNECT = "TEXTCONNECT";
	public static final String TEXTDISCONNECT = "TEXTDISCONNECT";

	/**
	 * Set by the first getInstance call and returned unchanged by later calls.
	 */
	public static TextSession mInstance = null;
	
	/**
	 * Static but filled only by the private constructor, so it stays null until getInstance first
	 * runs.
	 */
	public static Map<String, CommandType> mCommandMap;
	
	enum TextSessionKickReason { 
        Kick_StopNetworkService,     
        Kick_UserTimeout, 	
        Kick_RemoveUser,  	
        Kick_TextSessionTimeout 
    };
    
    public enum CommandType { 
    	EACK,
    	EKICKBYSERVER,
    	EPROFILEINFO, 
    	EEVENTACTIONINFO, 
    	ETEXTTRANSACTION,  
    	ETEXTCONNECTDATA, 
    	EUSERLOGOUT,
    	EKEEPALIVE, 
    	ETEXTTESTCONNECT,  
    	ETEXTCONNECT,
    	ETEXTDISCONNECT
    }; 
    
    private TextSession() {
    	mCommandMap = new HashMap<String, CommandType>();
    	mCommandMap.put(ACK, CommandType.EACK);
    	mCommandMap.put(KICKBYSERVER, CommandType.EKICKBYSERVER);
    	mCommandMap.put(PROFILEINFO, CommandType.EPROFILEINFO);
    	mCommandMap.put(EVENTACTIONINFO, CommandType.EEVENTACTIONINFO);
    	mCommandMap.put(TEXTTRANSACTION, CommandType.ETEXTTRANSACTION);
    	mCommandMap.put(TEXTTRANSACTION, CommandType.ETEXTCONNECTDATA);
    	mCommandMap.put(USERLOGOUT, CommandType.EKEEPALIVE);
    	mCommandMap.put(KEEPALIVE, CommandType.EKEEPALIVE);
    	mCommandMap.put(TEXTTESTCONNECT, CommandType.ETEXTTESTCONNECT);
    	mCommandMap.put(TEXTCONNECT, CommandType.ETEXTCONNECT);
    	mCommandMap.put(TEXTDISCONNECT, CommandType.ETEXTDISCONNECT);
    }
	
	/**
	 * The first call builds the instance and the map, and later calls return the stored object.
	 */
	public static TextSession getInstance() {
		if(mInstance == null) {
			mInstance = new TextSession();
		}
		return mInstance;
	}
	
	private final static String NUTEXTSESSION_VERSION = "NUTEXTSESSION/1.0";
	
	/**
	 * Returns null for any string that is not a key, including a different case such as ack, since
	 * HashMap matching is exact.
	 */
	public CommandType getCommandType(String command){
		return mCommandMap.get(command);
	}
	
	/**
	 * Builds a message with headers only and an empty body. For example, genCommand(KEEPALIVE)
	 * gives "KEEPALIVE NUTEXTSESSION/1.0", CRLF, "Content-Length:0", then CRLF CRLF ending the
	 * headers.
	 */
	public static String genCommand(String command){
		return command + " " + NUTEXTSESSION_VERSION + "\r\nContent-Length:" + "0" + "\r\n\r\n";
	}
}
