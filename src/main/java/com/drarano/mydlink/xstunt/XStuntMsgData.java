/*
 * Holds the attributes of one message as a fixed set of attribute objects, each paired with a flag
 * that says whether it is present. The short constants are attribute type codes, and each
 * attribute class reports its type code and payload length next to its value fields. The attribute
 * objects are built once with the message and changed in place through their setters. reset()
 * clears only the presence flags, so a reused message still holds earlier values. The attribute
 * classes are inner, not static, so code outside needs an enclosing instance to build them, as in
 * msg.new AtrID(XStuntMsgData.PeerID).
 */
package com.drarano.mydlink.xstunt;

import com.drarano.mydlink.util.Common;

public class XStuntMsgData {

	/**
	 * Type codes for the attributes below; every value in this list is distinct, so getType()
	 * tells the attributes apart.
	 */
	public static final short ClientVersion = 1;
	public static final short ServerVersion = 2;
	public static final short ServerReflexiveMapping = 3;
	public static final short ServerConfig = 4;
	public static final short ClientLocalMapping = 0x103;

	public static final short ClientID = 0x101;

	public static final short ClientState = 0x102;
	public static final short PeerID = 0x105;
	public static final short ErrorCode = 5;
	public static final short ChallRequestString = 0x106;
	public static final short ChallResponseString = 0x107;

	public static final short ControlSocketMapping = 6;

	public static final short PCCCSM = 0xa;
	public static final short PCCCSM1 = 7;
	public static final short PCCCSM2 = 8;
	public static final short PCCCSM3 = 9;
	public static final short PCCCSM5 = 0xb;
	public static final short PCCCSM6 = 0xc;
	public static final short PredictedMapping = 0x104;

	/**
	 * Message type and length; length stays 0 until setLength is called and is not worked out from
	 * the attributes.
	 */
	public class MsgHdr {
		private short type;
		private short length = 0;

		public void setType(short _msgType) {
			type = _msgType;
		}

		public void setLength(short _msgLength) {
			length = _msgLength;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}
	}

	/**
	 * One class serves both ClientVersion and ServerVersion, chosen by the constructor argument;
	 * the payload length is fixed at 4 for the int version.
	 */
	public class AtrVersion {
		private short type;
		private short length = 4;
		private int version;

		public void setType(short _type) {
			type = _type;
		}

		public void setVersion(int _version) {
			version = _version;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

		public int getVersion() {
			return version;
		}

		public AtrVersion(short _type) {
			this.setType(_type);
		}
	}

	/**
	 * length stays 0 until setID or setLength is called, and ID stays null until setID.
	 */
	public class AtrID {
		private short type;
		private short length;

		byte[] ID;

		/**
		 * Copies the low byte of each char and pads with zero bytes to a multiple of 4, so "abcde"
		 * gives 8 bytes with 3 trailing zeros and length 8, "abcd" stays 4, and an empty string
		 * gives 0.
		 */
		public void setID(String _ID) {
			char[] cID = _ID.toCharArray();
			int IDLen = _ID.length();

			// pad the ID length up to a multiple of 4
			if (IDLen % 4 != 0) {
				// 4 - IDLen % 4 adds 1 to 3 bytes; the guard keeps an exact multiple from getting
				// 4 more.
				IDLen += 4 - IDLen % 4;
			}

			ID = new byte[IDLen];

			for (int i = 0; i < _ID.length(); i++) {
				ID[i] = (byte) cID[i];
			}

			// length holds the padded size, not the character count.
			length = (short) IDLen;
		}

		public void setType(short _type) {
			type = _type;
		}

		public void setLength(short _length) {
			length = _length;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

		/**
		 * Returns the internal array itself, so changes made by the caller change this attribute.
		 */
		public byte[] getID() {
			return ID;
		}

		public AtrID(short _type) {
			type = _type;
		}
	}

	/**
	 * Type is fixed at 0x102, the ClientState code, with a 4-byte payload for the state int.
	 */
	public class AtrCliState {
		private short type = 0x102;
		private short length = 4;
		private int CliState;

		public void setCliState(int _CliState) {
			CliState = _CliState;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

		public int getCliState() {
			return CliState;
		}

	}

	public class AtrMapping {
		private short type;
		/**
		 * Reported length stays 8 whatever the setters store; family starts at 1 until setFamily
		 * is called.
		 */
		private short length = 8;
		private short netType;
		private byte pad;
		private byte family = 1;
		private int port;
		private int invport;
		private int addr;

		public void setType(short _type) {
			type = _type;
		}

		public void setNetType(short _netType) {
			netType = _netType;
		}

		public void setPad(byte _pad) {
			pad = _pad;
		}

		public void setFamily(byte _family) {
			family = _family;
		}

		public void setPort(int _port) {
			port = _port;
		}

		public void setInvPort(int _port) {
			invport = _port;
		}

		public void setAddr(int _addr) {
			addr = _addr;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

		public short getNetType() {
			return netType;
		}

		public byte getPad() {
			return pad;
		}

		public byte getFamily() {
			return family;
		}

		public int getPort() {
			return port;
		}

		public int getInvPort() {
			return invport;
		}

		public int getAddr() {
			return addr;
		}

		public AtrMapping(short _type) {
			type = _type;
		}
	}

	/**
	 * Type 4 is the ServerConfig code and the reported length is fixed at 24; the fields form two
	 * groups of one IP and four ports.
	 */
	public class AtrSerConfig {
		private short type = 4;
		private short length = 24;

		private int IP1;
		private int wPort1;
		private int wPort2;
		private int wPort3;
		private int wPort4;

		private int IP2;
		private int wPort5;
		private int wPort6;
		private int wPort7;
		private int wPort8;


		public void setIP1(int _IP1) {
			IP1 = _IP1;
		}

		public void setIP2(int _IP2) {
			IP2 = _IP2;
		}

		public void setwPort1(int _wPort1) {
			wPort1 = _wPort1;
		}

		public void setwPort2(int _wPort2) {
			wPort2 = _wPort2;
		}

		public void setwPort3(int _wPort3) {
			wPort3 = _wPort3;
		}

		public void setwPort4(int _wPort4) {
			wPort4 = _wPort4;
		}

		public void setwPort5(int _wPort5) {
			wPort5 = _wPort5;
		}

		public void setwPort6(int _wPort6) {
			wPort6 = _wPort6;
		}

		public void setwPort7(int _wPort7) {
			wPort7 = _wPort7;
		}

		public void setwPort8(int _wPort8) {
			wPort8 = _wPort8;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

		public int getIP1() {
			return IP1;
		}

		
		public int getIP2() {
			return IP2;
		}

		public int getwPort1() {
			return wPort1;
		}

		public int getwPort2() {
			return wPort2;
		}

		public int getwPort3() {
			return wPort3;
		}

		public int getwPort4() {
			return wPort4;
		}

		public int getwPort5() {
			return wPort5;
		}

		public int getwPort6() {
			return wPort6;
		}

		public int getwPort7() {
			return wPort7;
		}

		public int getwPort8() {
			return wPort8;
		}
	}

	/**
	 * Has no fields; whether an error code is present is tracked only by hasErrorCode.
	 */
	public class AtrError {
	}

	public class AtrPCC {
		/**
		 * Type starts as PCCCSM1 and has no setter.
		 */
		short type = PCCCSM1;
		short length = 0;
		byte[] pccAddr;

		public void setPccAddr(byte[] _pccAddr) {
			pccAddr = _pccAddr;
			// A null array keeps the previous length, so length can stay nonzero while pccAddr is
			// null.
			if (_pccAddr != null) {
				length = (short) _pccAddr.length;
			}
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

		public byte[] getPccAddr() {
			return pccAddr;
		}
	}

	public class AtrChaReqstStr {
		private short type = ChallRequestString;
		private short length = 8;
		/**
		 * Fixed 8-byte buffer to match the reported length.
		 */
		private byte[] challStr = new byte[8];

		
		/**
		 * Writes low bytes over the existing buffer, so a shorter string leaves older bytes after
		 * it, and more than 8 chars throws ArrayIndexOutOfBoundsException.
		 */
		public void setChallStr(String _challStr) {
			// The log lines carry only labels, never the string itself.
			Common.LOG_DEBUG(getClass().getName(), "setChallStr", "String=");
			char[] cchallStr = _challStr.toCharArray(); 

			for (int i = 0; i < _challStr.length(); i++) {
				challStr[i] = (byte) cchallStr[i];
			}

			Common.LOG_DEBUG(getClass().getName(), "setChallStr", "String1=");
		}

		/**
		 * Replaces the buffer with the given array; length stays 8 whatever the array's size.
		 */
		public void setChallStr(byte[] _challStr) {
			challStr = _challStr;
		}

		public short getType() {
			return type;
		}

		public short getLength() {
			return length;
		}

	
		public byte[] getChallStr() {
			return challStr;
		}

	}


	public class AtrChaRespsStr {
		private short type = ChallResponseString;
		private short length = 32;
		/**
		 * Fixed 32-byte buffer; both setters act as in AtrChaReqstStr but with 32 in place of 8.
		 */
		private byte[] challStr = new byte[32];

		public void setChallStr(String _challStr) {
			char[] cchallStr = _challStr.toCharArray(); 

			for (int i = 0; i < _challStr.length(); i++) {
				challStr[i] = (byte) cchallStr[i];
			}

		}

		public void setChallStr(byte[] _challStr) {

			challStr = _challStr;
		}

		public short getType() {

			return type;
		}

		public short getLength() {

			return length;
		}


		public byte[] getChallStr() {

			return challStr;
		}
	}

	/**
	 * Each attribute object lives as long as the message, and the setters change it in place.
	 */
	MsgHdr msgHdr = new MsgHdr();

	/**
	 * Every presence flag starts false and is separate from its value, so setting a value does not
	 * mark it present; callers set both.
	 */
	private boolean hasClientVer = false;
	AtrVersion clientVer = new AtrVersion(ClientVersion);

	private boolean hasServerVer = false;
	AtrVersion serverVer = new AtrVersion(ServerVersion);

	private boolean hasSerRefMapping = false;
	AtrMapping serRefMapping = new AtrMapping(ServerReflexiveMapping);

	private boolean hasServerConfig = false;
	AtrSerConfig serverConfig = new AtrSerConfig();

	private boolean hasErrorCode = false;
	AtrError errorCode = new AtrError();

	private boolean hasCtrlSockMapping = false;
	AtrMapping ctrlSockMapping = new AtrMapping(ControlSocketMapping);

	private boolean hasPCC_CSM = false;
	AtrPCC PCC_CSM = new AtrPCC();

	private boolean hasClientID = false;
	AtrID clientID = new AtrID(ClientID);

	private boolean hasClientState = false;
	AtrCliState clientState = new AtrCliState();

	private boolean hasLocalMapping = false;
	AtrMapping localMapping = new AtrMapping(ClientLocalMapping);

	private boolean hasPredictMapping = false;
	AtrMapping predictMapping = new AtrMapping(PredictedMapping);

	private boolean hasPeerID = false;
	AtrID peerID = new AtrID(PeerID);

	private boolean hasChRequestStr = false;
	AtrChaReqstStr cRequestStr = new AtrChaReqstStr();

	private boolean hasChResponseStr = false;
	AtrChaRespsStr cResponseStr = new AtrChaRespsStr();

	public boolean getHasClientVer() {
		return hasClientVer;
	}

	public void setHasClientVer(boolean _hasClientVer) {
		hasClientVer = _hasClientVer;
	}

	public boolean getHasServerVer() {
		return hasServerVer;
	}

	public void setHasServerVer(boolean _hasServerVer) {
		hasServerVer = _hasServerVer;
	}

	public boolean getHasSerRefMapping() {
		return hasSerRefMapping;
	}

	public void setHasSerRefMapping(boolean _hasSerRefMapping) {
		hasSerRefMapping = _hasSerRefMapping;
	}

	public boolean getHasServerConfig() {
		return hasServerConfig;
	}

	public void setHasServerConfig(boolean _hasServerConfig) {
		hasServerConfig = _hasServerConfig;
	}

	public boolean getHasErrorCode() {
		return hasErrorCode;
	}

	public void setHasErrorCode(boolean _hasErrorCode) {
		hasErrorCode = _hasErrorCode;
	}

	public boolean getHasCtrlSockMapping() {
		return hasCtrlSockMapping;
	}

	public void setHasCtrlSockMapping(boolean _hasCtrlSockMapping) {
		hasCtrlSockMapping = _hasCtrlSockMapping;
	}

	public boolean getHasPCC_CSM() {
		return hasPCC_CSM;
	}

	public void setHasPCC_CSM(boolean _hasPCC_CSM) {
		hasPCC_CSM = _hasPCC_CSM;
	}

	public boolean getHasClientID() {
		return hasClientID;
	}

	public void setHasClientID(boolean _hasClientID) {
		hasClientID = _hasClientID;
	}

	public boolean getHasClientState() {
		return hasClientState;
	}

	public void setHasClientState(boolean _hasClientState) {
		hasClientState = _hasClientState;
	}

	public boolean getHasLocalMapping() {
		return hasLocalMapping;
	}

	public void setHasLocalMapping(boolean _hasLocalMapping) {
		hasLocalMapping = _hasLocalMapping;
	}

	public boolean getHasPredictMapping() {
		return hasPredictMapping;
	}

	public void setHasPredictMapping(boolean _hasPredictMapping) {
		hasPredictMapping = _hasPredictMapping;
	}

	public boolean getHasPeerID() {
		return hasPeerID;
	}

	public void setHasPeerID(boolean _hasPeerID) {
		hasPeerID = _hasPeerID;
	}

	public boolean getHasChRequestStr() {
		return hasChRequestStr;
	}

	public void setHasChRequestStr(boolean _hasChRequestStr) {
		hasChRequestStr = _hasChRequestStr;
	}

	public boolean getHasChResponseStr() {
		return hasChResponseStr;
	}

	public void setHasChResponseStr(boolean _hasChResponseStr) {
		hasChResponseStr = _hasChResponseStr;
	}

	/**
	 * Clears all fourteen presence flags but leaves msgHdr and every attribute value as they were,
	 * so setting a flag again without new values exposes the old ones.
	 */
	public void reset() {
		setHasClientVer(false);
		setHasServerVer(false);
		setHasSerRefMapping(false);
		setHasServerConfig(false);
		setHasErrorCode(false);
		setHasCtrlSockMapping(false);
		setHasPCC_CSM(false);
		setHasClientID(false);
		setHasClientState(false);
		setHasLocalMapping(false);
		setHasPredictMapping(false);
		setHasPeerID(false);
		setHasChRequestStr(false);
		setHasChResponseStr(false);

	}

}
