/*
 * Holds type codes and plain in-memory models for the attributes of an XStunt message: a header,
 * version, address mapping, server config, error, PCC, challenge strings, client and peer IDs and
 * client state. Each attribute class pairs a type code and a declared length with its value
 * fields. The string setters turn Java strings into byte arrays sized for that length. Message
 * gathers one instance of each attribute, each beside a boolean flag. All inner classes are
 * non-static, so they can only be created through an instance of the outer class.
 */
package com.drarano.mydlink.xstunt;

public class XStuntPacketEncode {
    /**
     * Attribute type codes. The attribute classes below repeat several of them as literal
     * defaults, e.g. AtrClientID uses 257 and AtrPeerID uses 261, so changing a value here does
     * not change those classes.
     */
    private static final short ClientID = 257;
    private static final short ClientState = 258;
    private static final short ClientLocalMapping = 259;
    private static final short PredictedMapping = 260;
    private static final short PeerID = 261;
    private static final short ChallRequestString = 262;
    private static final short ChallResponseString = 263;
    private static final short PCCCSM = 10;
    private static final short PCCCSM1 = 7;
    private static final short PCCCSM2 = 8;
    private static final short PCCCSM3 = 9;
    private static final short PCCCSM5 = 11;
    private static final short PCCCSM6 = 12;
    private static final short ServerReflexiveMapping = 3;
    private static final short ControlSocketMapping = 6;
    private static final short ServerConfig = 4;
    private static final short ErrorCode = 5;
    private static final short ServerVersion = 2;
    private static final short RequiredClientVersion = 1;
    /**
     * Address family codes. AtrMapping defaults its family field to the IPv4Family value of 1.
     */
    private static final int IPv4Family = 1;
    private static final int IPv6Family = 34;

    /**
     * Message header. msgLength starts at 0 and has no setter, so getMsgLength returns 0 unless
     * the field is written directly.
     */
    private class MsgHdr {
        private short msgType;
        private short msgLength = 0;

        public void setMsgType(short _msgType) {
            msgType = _msgType;
        }

        public short getMsgType() {
            return msgType;
        }

        public short getMsgLength() {
            return msgLength;
        }

    }

    /**
     * Version attribute. The declared length of 4 is the size of its single int value.
     */
    private class AtrVersion {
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

    }

    /**
     * Address mapping attribute. Length 8 counts pad (1) + family (1) + port (2) + addr (4) bytes.
     * Family has no setter, so it stays 1.
     */
    private class AtrMapping {
        private short type;
        private short length = 8;
        private byte pad;
        private byte family = 1;
        private short port;
        private int addr;

        public void setType(short _type) {
            type = _type;
        }

        public void setPad(byte _pad) {
            pad = _pad;
        }

        public void setPort(short _port) {
            port = _port;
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

        public byte getPad() {
            return pad;
        }

        public byte getFamily() {
            return family;
        }

        public short getPort() {
            return port;
        }

        public int getAddr() {
            return addr;
        }

    }

    /**
     * Server config attribute. Type 4 equals ServerConfig, and length 24 counts eight 2-byte ports
     * plus two 4-byte IPs (16 + 8).
     */
    private class AtrSerConfig {
        private short type = 4;
        private short length = 24;
        private short wPort1;
        private short wPort2;
        private short wPort3;
        private short wPort4;
        private short wPort5;
        private short wPort6;
        private short wPort7;
        private short wPort8;
        private int IP1;
        private int IP2;

        public void setIP1(int _IP1) {
            IP1 = _IP1;
        }

        public void setIP2(int _IP2) {
            IP2 = _IP2;
        }

        public void setwPort1(short _wPort1) {
            wPort1 = _wPort1;
        }

        public void setwPort2(short _wPort2) {
            wPort2 = _wPort2;
        }

        public void setwPort3(short _wPort3) {
            wPort3 = _wPort3;
        }

        public void setwPort4(short _wPort4) {
            wPort4 = _wPort4;
        }

        public void setwPort5(short _wPort5) {
            wPort5 = _wPort5;
        }

        public void setwPort6(short _wPort6) {
            wPort6 = _wPort6;
        }

        public void setwPort7(short _wPort7) {
            wPort7 = _wPort7;
        }

        public void setwPort8(short _wPort8) {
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

        public short getwPort1() {
            return wPort1;
        }

        public short getwPort2() {
            return wPort2;
        }

        public short getwPort3() {
            return wPort3;
        }

        public short getwPort4() {
            return wPort4;
        }

        public short getwPort5() {
            return wPort5;
        }

        public short getwPort6() {
            return wPort6;
        }

        public short getwPort7() {
            return wPort7;
        }

        public short getwPort8() {
            return wPort8;
        }

    }

    /**
     * Error attribute. Its four short fields have no accessors, so only code inside
     * XStuntPacketEncode can reach them.
     */
    private class AtrError {
        private short pad;
        private short errorClass;
        private short number;
        private short sizeReason;

    }

    /**
     * PCC attribute. Type 7 equals PCCCSM1, and length 96 matches pccAddr's initial size. The
     * 16-byte sockaddr_in array is not counted in that length.
     */
    private class AtrPCC {
        private short type = 7;
        private short length = 96;
        byte[] sockaddr_in = new byte[16];
        byte[] pccAddr = new byte[96];

        public void setPccAddr(String _pccAddr) {
            for (int i = 0; i < 96; i++) {
                pccAddr[i] = 0;
            }
            // The loop above clears the old array, but this assignment replaces the reference. The
            // stored array therefore holds exactly the string's bytes in the platform default
            // charset, and its length follows the string rather than 96.
            pccAddr = _pccAddr.getBytes();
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

    /**
     * Challenge request attribute. Type 262 equals ChallRequestString, with a fixed 8-byte
     * payload.
     */
    private class AtrChaReqstStr {
        private short type = 262;
        private short length = 8;
        private byte[] challStr = new byte[8];

        /**
         * Copies the low 8 bits of each char into the fixed array. A string over 8 chars throws
         * ArrayIndexOutOfBoundsException. A shorter one leaves the trailing bytes as they were:
         * zero on first use, but left over from any longer earlier call.
         */
        public void setChallStr(String _challStr) {
            char[] cchallStr = _challStr.toCharArray();
            for (int i = 0; i < _challStr.length(); i++) {
                challStr[i] = (byte) cchallStr[i];
            }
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

    private class AtrChaRespsStr {
        private short type = 263;
        private short length = 32;
        private byte[] challStr = new byte[32];

        /**
         * Same copy as the request string but into 32 bytes. Input over 32 chars throws, and
         * shorter input leaves earlier trailing bytes in place.
         */
        public void setChallStr(String _challStr) {
            char[] cchallStr = _challStr.toCharArray();
            for (int i = 0; i < _challStr.length(); i++) {
                challStr[i] = (byte) cchallStr[i];
            }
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

    private class AtrClientID {
        private short type = 257;
        private short length;
        byte[] ID;

        /**
         * Builds a fresh zero-filled array on each call and copies the low byte of each char, so
         * the padding bytes are always zero. An empty string gives length 0 and an empty array.
         */
        public void setID(String _ID) {
            char[] cID = _ID.toCharArray();
            int IDLen = _ID.length();
            // pad the ID length up to a multiple of 4
            if (IDLen % 4 != 0) {
                // For "abcde", 5 % 4 = 1, so tmp = 3 and IDLen becomes 8, leaving bytes 5 to 7 as
                // zero padding.
                int tmp = 4 - (IDLen % 4);
                IDLen = IDLen + tmp;
            }
            ID = new byte[IDLen];

            for (int i = 0; i < _ID.length(); i++) {
                ID[i] = (byte) cID[i];
            }

            // The cast keeps only 16 bits, so an ID padded past 32767 bytes yields a negative
            // length.
            length = (short) IDLen;
        }

        public short getType() {
            return type;
        }

        public short getLength() {
            return length;
        }

        public byte[] getID() {
            return ID;
        }
    }

    private class AtrPeerID {
        private short type = 261;
        private short length;
        byte[] ID;

        /**
         * Same padding and copy as AtrClientID.setID, e.g. a 6-char ID is padded to 8 bytes, but
         * stored under type 261.
         */
        public void setID(String _ID) {
            char[] cID = _ID.toCharArray();
            int IDLen = _ID.length();
            // pad the ID length up to a multiple of 4
            if (IDLen % 4 != 0) {
                int tmp = 4 - (IDLen % 4);
                IDLen = IDLen + tmp;
            }
            ID = new byte[IDLen];

            for (int i = 0; i < _ID.length(); i++) {
                ID[i] = (byte) cID[i];
            }
            length = (short) IDLen;
        }

        public short getType() {
            return type;
        }

        public short getLength() {
            return length;
        }

        public byte[] getID() {
            return ID;
        }
    }

    /**
     * Client state attribute. Type 258 equals ClientState, and length 4 is the size of the int
     * state.
     */
    private class AtrCliState {
        private short type = 258;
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

    /**
     * Aggregate of one message. Each boolean matches one attribute field below by name, and all
     * start false. Nothing in this class sets the flags or creates the attribute objects, so the
     * fields stay null until assigned.
     */
    private class Message {
        private boolean hasClientVer = false;
        private boolean hasServerVer = false;
        private boolean hasSerRefMapping = false;
        private boolean hasServerConfig = false;
        private boolean hasErrorCode = false;
        private boolean hasCtrlSockMapping = false;
        private boolean hasPCC_CSM = false;
        private boolean hasClientID = false;
        private boolean hasClientState = false;
        private boolean hasLocalMapping = false;
        private boolean hasPredictMapping = false;
        private boolean hasPeerID = false;
        private boolean hasChRequestStr = false;
        private boolean hasChResponseStr = false;
        MsgHdr msgHdr;
        AtrVersion clientVer;
        AtrVersion serverVer;
        AtrMapping serRefMapping;
        AtrSerConfig serverConfig;
        AtrError errorCode;

        /**
         * ctrlSockMapping, serRefMapping, localMapping and predictMapping all use AtrMapping. That
         * class has no default type, so each one's type must come from setType.
         */
        AtrMapping ctrlSockMapping;
        AtrPCC PCC_CSM;

        AtrClientID clientID;
        AtrCliState clientState;
        AtrMapping localMapping;
        AtrMapping predictMapping;

        AtrPeerID peerID;
        AtrChaReqstStr cRequestStr;
        AtrChaRespsStr cResponseStr;
    }
}
