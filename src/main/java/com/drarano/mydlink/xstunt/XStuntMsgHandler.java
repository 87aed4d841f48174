/*
 * Converts between XStuntMsgData objects and a binary layout: a 4-byte header (a 16-bit type and a
 * 16-bit count of the bytes after the header) followed by type-length-value attributes, all
 * big-endian because that is ByteBuffer's default byte order. XEncode writes the header, then each
 * attribute whose has-flag is set, in a fixed order, through the put* helpers, and fills in the
 * header length once the total size is known. XParse goes the other way: it checks the header
 * length against the bytes present, walks the attributes, and dispatches on each type to a set*
 * helper that fills the matching attribute object in a new XStuntMsgData and sets its has-flag. A
 * failed length check makes the parse return null rather than a partly filled message. The
 * byte-array methods wrap these two entry points, and the only instance state is the enableLogMsg
 * switch read by debugMessage.
 */
package com.drarano.mydlink.xstunt;

import com.drarano.mydlink.util.Common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class XStuntMsgHandler {

    /**
     * Gates debugMessage; when false no log call is made, although callers still build their
     * message strings before the check.
     */
    public boolean enableLogMsg = false;

    // xStun message type define
    public static final short PCCCSM1 = 0x0007;
    /**
     * Of these codes only PCCCSM1 has a case in XParse; PCCCSM2 through PCCCSM6 arriving as
     * attribute types reach the default branch and are skipped.
     */
    public static final short PCCCSM2 = 0x0008;
    public static final short PCCCSM3 = 0x0009;
    public static final short PCCCSM = 0x000A;
    public static final short PCCCSM5 = 0x000B;
    public static final short PCCCSM6 = 0x000C;

    /**
     * Attribute type codes that XParse switches on; XEncode never writes these constants directly
     * but writes the type stored in each attribute object.
     */
    public static final short ClientVersion = 0x0001;
    public static final short ServerVersion = 0x0002;
    public static final short ServerReflexiveMapping = 0x0003;

    public static final short ServerConfig = 0x0004;

    public static final short ErrorCode = 0x0005;

    public static final short ControlSocketMapping = 0x0006;

    public static final short ClientID = 0x0101;
    public static final short ClientState = 0x0102;
    public static final short ClientLocalMapping = 0x0103;
    public static final short PredictedMapping = 0x0104;
    public static final short PeerID = 0x0105;

    public static final short ChallRequestString = 0x0106;
    public static final short ChallResponseString = 0x0107;


    public static final int ERR_NONE = 0;
    public static final int ERR_FAIL = -1;

    // address family
    public static final int IPv4Family = 0x00000001;
    /**
     * setAttrMapping compares the family byte, masked to 0..255, with these values; only the IPv4
     * value leads to the port and address being read.
     */
    public static final int IPv6Family = 0x00000022;

    /**
     * Writes at the current position; XEncode calls this first on a fresh buffer, so the header
     * sits at offsets 0-3 and the length written here is later overwritten in place at offset 2.
     */
    private void putMsgHdr(XStuntMsgData.MsgHdr _msgHdr, ByteBuffer buffer) {

        buffer.putShort(_msgHdr.getType());

        buffer.putShort(_msgHdr.getLength());

    }

    /**
     * Writes a 4-byte attribute header plus a 32-bit version; the length written is whatever the
     * attribute holds, and XParse accepts a version only when that length is 4.
     */
    private void putAttrVersion(XStuntMsgData.AtrVersion _atrVersion,
            ByteBuffer buffer) {
        buffer.putShort(_atrVersion.getType());
        buffer.putShort(_atrVersion.getLength());
        buffer.putInt(_atrVersion.getVersion());
    }

    /**
     * The value is 8 bytes (pad, family, 16-bit port, 32-bit address), the exact length XParse
     * requires for every mapping type.
     */
    private void putAttrMapping(XStuntMsgData.AtrMapping _atrMapping,
            ByteBuffer buffer) {
        buffer.putShort(_atrMapping.getType());
        buffer.putShort(_atrMapping.getLength());

        buffer.put(_atrMapping.getPad());
        buffer.put(_atrMapping.getFamily());

        // The char cast keeps the low 16 bits, and putChar writes them big-endian, so port 8080
        // goes out as bytes 0x1F 0x90.
        char cPort = (char) _atrMapping.getPort();
        buffer.putChar(cPort);
        buffer.putInt(_atrMapping.getAddr());
    }

    /**
     * The value is 24 bytes, two 32-bit addresses then eight 16-bit ports, matching the length
     * XParse checks for ServerConfig.
     */
    private void putAttrSerConfig(XStuntMsgData.AtrSerConfig _atrSerConfig,
            ByteBuffer buffer) {
        buffer.putShort(_atrSerConfig.getType());
        buffer.putShort(_atrSerConfig.getLength());
        buffer.putInt(_atrSerConfig.getIP1());
        buffer.putInt(_atrSerConfig.getIP2());
        // The short cast keeps only the low 16 bits, so ports above 32767 still carry the right
        // bit pattern: 50000 becomes (short) -15536, bytes 0xC3 0x50, which setAttrSerConfig reads
        // back as 50000.
        short cPort = (short) _atrSerConfig.getwPort1();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort2();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort3();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort4();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort5();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort6();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort7();
        buffer.putShort(cPort);
        cPort = (short) _atrSerConfig.getwPort8();
        buffer.putShort(cPort);
    }

    /**
     * The length field comes from the attribute object rather than from the size of the ID array,
     * so the two must agree for XParse to consume exactly the bytes written here.
     */
    private void putAttrID(XStuntMsgData.AtrID _atrID, ByteBuffer buffer) {
        buffer.putShort(_atrID.getType());
        buffer.putShort(_atrID.getLength());
        buffer.put(_atrID.getID());
    }

    /**
     * The value is one 32-bit state, the length 4 that XParse requires for ClientState.
     */
    private void putAttrCliState(XStuntMsgData.AtrCliState _CliState,
            ByteBuffer buffer) {
        buffer.putShort(_CliState.getType());
        buffer.putShort(_CliState.getLength());

        buffer.putInt(_CliState.getCliState());
    }

    /**
     * Writes the request bytes as given; XParse accepts this attribute only with length 8.
     */
    private void putAttrChaReqstStr(XStuntMsgData.AtrChaReqstStr _challStr,
            ByteBuffer buffer) {
        buffer.putShort(_challStr.getType());
        buffer.putShort(_challStr.getLength());
        buffer.put(_challStr.getChallStr());
    }

    /**
     * Writes the response bytes as given; XParse accepts this attribute only with length 32.
     */
    private void putAttrChaRespsStr(XStuntMsgData.AtrChaRespsStr _challStr,
            ByteBuffer buffer) {
        buffer.putShort(_challStr.getType());
        buffer.putShort(_challStr.getLength());
        buffer.put(_challStr.getChallStr());
    }

    /**
     * Writes the PCC bytes whole; on the parse side a PCCCSM1 attribute is accepted only with
     * length 96 or 48.
     */
    private void putAttrPCC(XStuntMsgData.AtrPCC _pcc, ByteBuffer buffer) {
        buffer.putShort(_pcc.getType());
        buffer.putShort(_pcc.getLength());
        buffer.put(_pcc.getPccAddr());
    }

    /**
     * The set* helpers read only the value: XParse has already taken the 4-byte attribute header
     * and checked its length before calling them.
     */
    private void setAttrVersion(XStuntMsgData.AtrVersion atrVersion,
            ByteBuffer buffer) {
        atrVersion.setVersion(buffer.getInt());
    }

    /**
     * Reads the pad and family bytes, then, for the IPv4 family, the 16-bit port and 32-bit
     * address; for IPv6 or any other family value only a debug line is logged and the port and
     * address are left unset.
     */
    private void setAttrMapping(XStuntMsgData.AtrMapping atrMapping,
            ByteBuffer buffer) {
        atrMapping.setPad(buffer.get());

        byte bIPType = buffer.get();

        byte[] bytePort = new byte[2];
        byte[] byteInvPort = new byte[2];
        // The mask turns the signed byte into 0..255, so a byte of 0xFF compares as 255 rather
        // than -1.
        int IPType = (bIPType & 0x000000FF);
        if (IPType == IPv4Family) {

            // byteInvPort holds the same two bytes in reverse order: for bytes 0x1F 0x90 the port
            // is 8080 and the inverted port is 0x901F = 36895.
            buffer.get(bytePort, 0, 2);
            byteInvPort[0] = bytePort[1];
            byteInvPort[1] = bytePort[0];
            // convert the port from big endian to int

            ByteArrayInputStream iBS = new ByteArrayInputStream(bytePort);
            DataInputStream iDS = new DataInputStream(iBS);
            try {
                // readUnsignedShort joins the two bytes big-endian into 0..65535, so high ports do
                // not come out negative as they would from getShort; the two-byte array supplies
                // both bytes it needs.
                int intPort = iDS.readUnsignedShort();
                atrMapping.setPort(intPort);

                ByteArrayInputStream iBS1 = new ByteArrayInputStream(
                        byteInvPort);
                DataInputStream iDS1 = new DataInputStream(iBS1);
                int intInvPort = iDS1.readUnsignedShort();
                atrMapping.setInvPort(intInvPort);

            } catch (IOException e) {

                e.printStackTrace();
            }

            // The address is kept as a raw big-endian 32-bit int, the same form putAttrMapping
            // writes with putInt.
            atrMapping.setAddr(buffer.getInt());
        } else if (IPType == IPv6Family) {
            debugMessage("setAttrMapping", "Ipv6 not supported");
        } else {
            // all wrong
            debugMessage("setAttrMapping", "bad address family");
        }
    }

    /**
     * Reads the 24-byte layout putAttrSerConfig writes: two int addresses, then eight ports, each
     * turned into an unsigned value, so 0xC3 0x50 gives 50000. The bytePort array is reused, and
     * each refill replaces the previous port's two bytes before a new stream reads them.
     */
    private void setAttrSerConfig(XStuntMsgData.AtrSerConfig atrSerConfig,
            ByteBuffer buffer) {
        byte[] bytePort = new byte[2];

        atrSerConfig.setIP1(buffer.getInt());
        atrSerConfig.setIP2(buffer.getInt());

        buffer.get(bytePort, 0, 2);
        // convert the port from big endian to int
        ByteArrayInputStream iBS = new ByteArrayInputStream(bytePort);
        DataInputStream iDS = new DataInputStream(iBS);
        int intPort;
        try {

            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort1(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort2(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort3(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort4(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort5(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort6(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort7(intPort);

            buffer.get(bytePort, 0, 2);
            // convert the port from big endian to int
            iBS = new ByteArrayInputStream(bytePort);
            iDS = new DataInputStream(iBS);
            intPort = iDS.readUnsignedShort();
            atrSerConfig.setwPort8(intPort);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies IDlen bytes and stores them as a String decoded with the platform default charset,
     * and records IDlen as the attribute length that putAttrID writes later. XParse has already
     * bounded IDlen to 0..remaining, and 0 gives an empty ID.
     */
    private void setAttrID(XStuntMsgData.AtrID atrID, short IDlen,
            ByteBuffer buffer) {

        byte[] ID = new byte[IDlen];

        buffer.get(ID, 0, IDlen);

        atrID.setLength(IDlen);
        String stringID = new String(ID);
        atrID.setID(stringID);

    }

    private void setAttrCliState(XStuntMsgData.AtrCliState atrCliState,
            ByteBuffer buffer) {

        atrCliState.setCliState(buffer.getInt());
    }

    /**
     * Reads a fixed 8 bytes, which is why XParse rejects any other length for this type; a new
     * array is made on each call, so each parsed message has its own copy.
     */
    private void setAttrChaReqstStr(XStuntMsgData.AtrChaReqstStr atrChaReqstStr, ByteBuffer buffer) {
        byte[] reqstStr = new byte[8];
        buffer.get(reqstStr, 0, 8);
        atrChaReqstStr.setChallStr(reqstStr);
    }

    /**
     * Reads a fixed 32 bytes, matching the length check XParse makes before calling.
     */
    private void setAttrChaRespsStr(XStuntMsgData.AtrChaRespsStr atrChaRespsStr,
            ByteBuffer buffer) {
        byte[] reqstStr = new byte[32];
        buffer.get(reqstStr, 0, 32);
        atrChaRespsStr.setChallStr(reqstStr);
    }

    /**
     * size is the attribute length taken from the header, already limited by XParse to 96 or 48.
     */
    private void setAttrPCC(XStuntMsgData.AtrPCC atrPCC, ByteBuffer buffer, int size) {
        byte[] pccAddr = new byte[size];
        buffer.get(pccAddr, 0, size);
        atrPCC.setPccAddr(pccAddr);
    }

    /**
     * The length read here counts only the bytes after the header, and XParse requires it to equal
     * what remains in the buffer.
     */
    private void setMsgHdr(XStuntMsgData.MsgHdr msgHdr, ByteBuffer buffer) {

        msgHdr.setType(buffer.getShort());

        msgHdr.setLength(buffer.getShort());

    }

    private void debugMessage(String title, String msg) {
        if (enableLogMsg)
            Common.LOG_DEBUG(this.getClass().getName(), title, msg);
    }

    /**
     * The overloads without a flag pass false for enableV2Prpl.
     */
    public ByteBuffer XEncode(XStuntMsgData msg) {

        return XEncode(msg, false);
    }

    public XStuntMsgData XParse(ByteBuffer buffer) {
        return XParse(buffer, false);
    }

    public byte[] XEncodeToByte(XStuntMsgData msg) {
        return XEncodeToByte(msg, false);
    }

    public XStuntMsgData XParseFromByte(final byte[] data, int sz) {
        return XParseFromByte(data, sz, false);
    }

    /**
     * Copies the first sz bytes into a new buffer, leaving its position at sz, which is the
     * write-mode state XParse expects because it flips first. Returns null for null data, sz of
     * zero or less, or sz beyond the array, and also whenever XParse rejects the bytes.
     */
    public XStuntMsgData XParseFromByte(final byte[] data, int sz, boolean enableV2Prpl) {
        XStuntMsgData ret = null;
        if(data != null && sz > 0 && sz <= data.length) {
            ByteBuffer buf = ByteBuffer.allocate(sz);
            buf.put(data, 0, sz);
            ret = XParse(buf, enableV2Prpl);
        }
        return ret;
    }

    /**
     * XEncode returns its buffer flipped with position 0, so remaining() is the whole message
     * length and get copies exactly those bytes; the result is null only when the encoded buffer
     * is null or empty.
     */
    public byte[] XEncodeToByte(XStuntMsgData msg, boolean enableV2Prpl) {
        byte[] ret = null;

        ByteBuffer out = XEncode(msg, enableV2Prpl);
        if(out != null && out.remaining() > 0) {
            ret = new byte[out.remaining()];
            out.get(ret);
        }

        return ret;
    }

    /**
     * The header and every set attribute must fit in 2048 bytes; anything larger makes a
     * ByteBuffer put throw BufferOverflowException. Attributes are written in this fixed order
     * whatever order they were set in, and XParse dispatches on each type, so it does not rely on
     * the order.
     */
    public ByteBuffer XEncode(XStuntMsgData msg, boolean enableV2Prpl) {

        ByteBuffer buffer = ByteBuffer.allocate(2048);

        // The argument of message type

        debugMessage("XEncode", "Type:[" + msg.msgHdr.getType() + "]");

        // The header is written with whatever length msgHdr holds; that value is a placeholder
        // that the absolute write further down replaces.
        this.putMsgHdr(msg.msgHdr, buffer);

        /* client version */
        if (msg.getHasClientVer()) {

            debugMessage("XEncode", "Client Version: [" +  msg.clientVer.getVersion() + "]");
            this.putAttrVersion(msg.clientVer, buffer);
        }
        /* server version */
        if (msg.getHasServerVer()) {
            debugMessage("XEncode", "Server Version: [" +  msg.serverVer.getVersion() + "]");
            this.putAttrVersion(msg.serverVer, buffer);
        }

        /* server reflexive mapping */
        if (msg.getHasSerRefMapping()) {

            debugMessage("XEncode", "Encoding Server Reflexive Mapping port:["
                    + msg.serRefMapping.getPort() + "]");

            debugMessage("XEncode", "Encoding Server Reflexive Mapping addr:["
                    + Common.intToIpNew(msg.serRefMapping.getAddr()) + "]");

            this.putAttrMapping(msg.serRefMapping, buffer);
        }
        /* server config */

        if (msg.getHasServerConfig()) {

            debugMessage("XEncode", "Encoding Server Config: ip1 is["
                    + Common.intToIpNew(msg.serverConfig.getIP1()) + "]");

            debugMessage("XEncode", "Encoding Server Config: ip2 is["
                    + Common.intToIpNew(msg.serverConfig.getIP2()) + "]");

            this.putAttrSerConfig(msg.serverConfig, buffer);
        }

        /* Control socket mapping */
        if (msg.getHasCtrlSockMapping()) {

            debugMessage("XEncode", "Encoding Server Reflexive Mapping port:["
                    + msg.ctrlSockMapping.getPort() + "]");
            debugMessage("XEncode", "Encoding Server Reflexive Mapping addr:["
                    + Common.intToIpNew(msg.ctrlSockMapping.getAddr()) + "]");

            this.putAttrMapping(msg.ctrlSockMapping, buffer);
        }

        /* client ID */
        if (msg.getHasClientID()) {

            // The ID bytes are turned into a String only for the log line; putAttrID writes the
            // bytes themselves.
            String test = new String(msg.clientID.getID());

            debugMessage("XEncode", "Encoding Client ID:" + test);

            this.putAttrID(msg.clientID, buffer);
        }
        /* peer ID */

        if (msg.getHasPeerID()) {

            String test = new String(msg.peerID.getID());

            debugMessage("XEncode", "Encoding Peer ID:" + test);

            this.putAttrID(msg.peerID, buffer);
        }
        /* client state */

        if (msg.getHasClientState()) {

            debugMessage("XEncode", "Encoding Client State:["
                    + msg.clientState.getCliState() + "]");

            this.putAttrCliState(msg.clientState, buffer);
        }
        /* client local mapping */

        if (msg.getHasLocalMapping()) {

            debugMessage("XEncode", "Encoding Local Mapping port:["
                    + msg.localMapping.getPort() + "]");

            debugMessage("XEncode", "Encoding Local Mapping addr:["
                    + Common.intToIpNew(msg.localMapping.getAddr()) + "]");

            this.putAttrMapping(msg.localMapping, buffer);
        }
        /* predicted mapping */

        if (msg.getHasPredictMapping()) {

            debugMessage("XEncode", "Encoding Predicted Mapping port:["
                    + msg.predictMapping.getPort() + "]");

            debugMessage("XEncode", "Encoding Predicted Mapping addr:["
                            + Common.intToIpNew(msg.predictMapping.getAddr())
                            + "]");

            this.putAttrMapping(msg.predictMapping, buffer);
        }

        /* challenge request string */

        if (msg.getHasChRequestStr()) {

            debugMessage("XEncode", "Encoding Challenge request string");

            this.putAttrChaReqstStr(msg.cRequestStr, buffer);
        }
        /* challenge response string */

        if (msg.getHasChResponseStr()) {

            debugMessage("XEncode", "Encoding Challenge response string");

            this.putAttrChaRespsStr(msg.cResponseStr, buffer);
        }

        /* PCC CSM */
        if (msg.getHasPCC_CSM()) {
            debugMessage("XEncode", "Encoding PCC CSM");
            this.putAttrPCC(msg.PCC_CSM, buffer);
        }

        /* laster work to set the length field of header */

        // type and header are not included
        short attLength = (short) ((short) buffer.position() - 4);

        // The length excludes the 4-byte header: a message carrying only a client version ends at
        // position 12, so 8 is stored at offset 2. The absolute putShort does not move the
        // position, which stays at the end of the data.
        buffer.putShort(2, attLength);

        debugMessage("XEncode", "Encoding Attribute Size :["
                + attLength + "]");

        ((Buffer) buffer).limit(attLength + 4);
        ((Buffer) buffer).flip();

        // The limit set just before equals the current position, so flip makes the limit that
        // position and resets the position to 0, exposing exactly the header and attributes, 12
        // bytes in the example above.
        debugMessage("XEncode", "Message Length :["
                + buffer.remaining() + "]");

        return buffer;

    }

    /**
     * Requires a buffer in write mode, with its position at the end of the received bytes, because
     * it flips first; a buffer that was already flipped (position 0) ends up with limit 0 and is
     * rejected as too short. A repeated attribute type overwrites the earlier value in the same
     * object.
     */
    public XStuntMsgData XParse(ByteBuffer buffer, boolean enableV2Prpl) {

        XStuntMsgData msg = new XStuntMsgData();
        ((Buffer) buffer).flip();

        debugMessage("XParse", "Received XStunt message length:["
                + buffer.remaining() + "]");

        /* check message length */
        if (buffer.remaining() < 4) {
            // Fewer than 4 bytes cannot hold the type and length of the header.
            debugMessage("XParse", "Bad message");
            msg = null;
            return msg;
        }
        // parse the message header
        this.setMsgHdr(msg.msgHdr, buffer);

        debugMessage("XParse", "Received XStunt Message type:["
                + msg.msgHdr.getType() + "]");

        debugMessage("XParse", "Received XStunt attribute length:["
                + msg.msgHdr.getLength() + "]");

        // check the real message size and the attribute size
        if (buffer.remaining() != msg.msgHdr.getLength()) {
            // The header length must match the remaining bytes exactly, so both trailing bytes and
            // a truncated message are rejected; a negative length from the header never matches.
            debugMessage("XParse",
                    "Message header length doesn't match message size");
            msg = null;
            return msg;
        }

        short attrType, attrLen;
        // attrSize counts down by each attribute's 4-byte header plus its value, e.g. a length of
        // 16 holding a client version and a client state goes 16, 8, 0. The countdown assumes each
        // case has consumed attrLen value bytes, and the remaining() check at the top of each pass
        // stops reads past the end.
        for (int attrSize = msg.msgHdr.getLength(); attrSize > 0; attrSize = attrSize
                - 4 - attrLen) {

            if (buffer.remaining() < 4) {
                debugMessage("XParse", "Bad attribute header");
                msg = null;
                return msg;
            }

            attrType = buffer.getShort();
            attrLen = buffer.getShort();

            // A length field above 32767 reads as a negative short and is rejected here together
            // with any length past the end, before any value bytes are read.
            if (attrLen < 0 || attrLen > buffer.remaining()) {
                debugMessage("XParse", "Bad attribute length:[" + attrLen + "]");
                msg = null;
                return msg;
            }

            // Each type with a fixed length is checked before its helper runs, then it fills the
            // matching attribute in msg and sets its has-flag; ClientID and PeerID accept any
            // length the header gives, including 0.
            switch (attrType) {
            case ClientVersion:

                if (attrLen != 4) {
                    debugMessage("XParse",
                            "Parsing Client Version fail length:[" + attrLen
                                    + "]");
                    msg = null;
                    return msg;
                }
                msg.clientVer.setType(attrType);
                this.setAttrVersion(msg.clientVer, buffer);
                msg.setHasClientVer(true);

                debugMessage("XParse", "Type:[" + msg.clientVer.getVersion() + "]");
                break;
            case ServerVersion:

                // ServerVersion has the same 4-byte layout as ClientVersion and shares
                // setAttrVersion.
                if (attrLen != 4) {
                    debugMessage("XParse",
                            "Parsing Client Version fail length:[" + attrLen
                                    + "]");
                    msg = null;
                    return msg;
                }
                msg.serverVer.setType(attrType);
                this.setAttrVersion(msg.serverVer, buffer);
                msg.setHasServerVer(true);


                debugMessage("XParse", "Type:[" + msg.serverVer.getVersion() + "]");
                break;
            case ServerReflexiveMapping:

                // 8 bytes: pad, family, 16-bit port and 32-bit address, the layout putAttrMapping
                // writes.
                if (attrLen != 8) {
                    debugMessage("XParse",
                            "Parsing Server Reflexive Mapping fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }
                msg.serRefMapping.setType(attrType);
                this.setAttrMapping(msg.serRefMapping, buffer);
                msg.setHasSerRefMapping(true);

                debugMessage("XParse",
                        "Parsing Server Reflexive Mapping port:["
                                + msg.serRefMapping.getPort() + "]");

                debugMessage("XParse", "Parsing Server Reflexive Mapping addr:["
                                + Common.intToIpNew(msg.serRefMapping.getAddr()) + "]");

                break;

            case ControlSocketMapping:

                if (attrLen != 8) {
                    debugMessage("XParse",
                            "Parsing Control Socket Mapping fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }
                msg.ctrlSockMapping.setType(attrType);
                this.setAttrMapping(msg.ctrlSockMapping, buffer);
                msg.setHasCtrlSockMapping(true);

                debugMessage("XParse",
                        "Parsing Control Socket Mapping port:["
                                + msg.ctrlSockMapping.getPort() + "]");
                debugMessage("XParse", "Parsing Control Socket Mapping addr:["
                                + Common.intToIpNew(msg.ctrlSockMapping.getAddr()) + "]");
                break;

            case ServerConfig:

                // 24 bytes: two 4-byte addresses plus eight 2-byte ports.
                if (attrLen != 24) {
                    debugMessage("XParse",
                            "Parsing Server Config fail length:[" + attrLen
                                    + "]");
                    msg = null;
                    return msg;
                }

                this.setAttrSerConfig(msg.serverConfig, buffer);
                msg.setHasServerConfig(true);

                debugMessage("XParse", "Parsing Server Config: ip1 is["
                                    + Common.intToIpNew(msg.serverConfig.getIP1()) + "]");
                debugMessage("XParse", "Parsing Server Config: ip2 is["
                                    + Common.intToIpNew(msg.serverConfig.getIP2()) + "]");

                break;

            // No length check is needed here: setAttrID takes the header length, already limited
            // to the remaining bytes.
            case ClientID:
                msg.clientID.setType(attrType);

                this.setAttrID(msg.clientID, attrLen, buffer);
                msg.setHasClientID(true);

                String strID = new String(msg.clientID.getID());
                debugMessage("XParse", "Parsing Client ID:" + strID);
                break;
            case ClientState:
                if (attrLen != 4) {
                    debugMessage("XParse",
                            "Parsing Control Client State fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }
                this.setAttrCliState(msg.clientState, buffer);
                msg.setHasClientState(true);

                debugMessage("XParse",
                        "Parseing Client State:[" + msg.clientState.getCliState()
                                + "]");
                break;
            case ClientLocalMapping:

                if (attrLen != 8) {
                    debugMessage("XParse",
                            "Parsing Client Local Mapping fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }
                msg.localMapping.setType(attrType);
                this.setAttrMapping(msg.localMapping, buffer);
                msg.setHasLocalMapping(true);

                debugMessage("XParse",
                        "Parsing Client Local Mapping port:["
                          + msg.localMapping.getPort() + "]");
                debugMessage("XParse", "Parsing Client Local Mapping addr:["
                                + Common.intToIpNew(msg.localMapping.getAddr()) + "]");

                break;

            case PredictedMapping:

                if (attrLen != 8) {
                    debugMessage("XParse",
                            "Parsing Predicted Mapping fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }

                msg.predictMapping.setType(attrType);
                this.setAttrMapping(msg.predictMapping, buffer);
                msg.setHasPredictMapping(true);

                debugMessage("XParse",
                        "Parsing Predicted Mapping port:["
                                + msg.predictMapping.getPort() + "]");
                debugMessage("XParse", "Parsing Predicted Mapping addr:["
                                + Common.intToIpNew(msg.predictMapping.getAddr()) + "]");
                break;

            // The helper always reads 8 bytes, so any other declared length is rejected here,
            // where it can be reported.
            case ChallRequestString:

                if (attrLen != 8) {
                    debugMessage("XParse",
                            "Parsing challenge request string fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }
                this.setAttrChaReqstStr(msg.cRequestStr, buffer);
                msg.setHasChRequestStr(true);

                debugMessage("XParse", "Parsing Challenge request string success");
                break;
            case PeerID:
                msg.peerID.setType(attrType);

                this.setAttrID(msg.peerID, attrLen, buffer);
                msg.setHasPeerID(true);


                String strID1 = new String(msg.peerID.getID());
                debugMessage("XParse", "Parsing Peer ID:" + strID1);
                break;
            case ChallResponseString:

                // The helper always reads 32 bytes, so only that declared length is accepted.
                if (attrLen != 32) {
                    debugMessage("XParse",
                            "Parsing Challenge response string fail length:["
                                    + attrLen + "]");
                    msg = null;
                    return msg;
                }
                this.setAttrChaRespsStr(msg.cResponseStr, buffer);
                msg.setHasChResponseStr(true);

                debugMessage("XParse",
                        "Parsing challenge response string success");
                break;
            // The PCC value is stored at its own length, either 96 or 48 bytes, and both forms set
            // the same has-flag.
            case PCCCSM1:
                if (attrLen != 96 && attrLen != 48) {
                    debugMessage("XParse", "Parsing pcc fail length:[" + attrLen + "]");
                    msg = null;
                    return msg;
                }
                this.setAttrPCC(msg.PCC_CSM, buffer, attrLen);
                msg.setHasPCC_CSM(true);

                debugMessage("XParse", "Parsing pcc success");
                break;
            // Unknown types, including PCCCSM2 through PCCCSM6, are skipped by moving the position
            // past their value so the next header is read at the right place; a zero-length value
            // needs no move.
            default:
                // skip the value of an unhandled attribute
                if (attrLen > 0 && attrLen <= buffer.remaining()) {
                    ((Buffer) buffer).position(buffer.position() + attrLen);
                }
                break;
            }
        }

        // Only attributes whose has-flag was set carry parsed values; the others keep the state of
        // a newly constructed XStuntMsgData.
        return msg;
    }
}
