/*
 * Client side of a TCP NAT-traversal service. XBoot asks the server's log port for the public
 * address it sees and the probe servers' addresses, then probes the NAT from bound local ports;
 * XInit registers the client ID and keeps that connection open in tLogChannel. XConnect answers
 * the server's challenge, asks for a peer and starts six PCCThreads, even slots as client and odd
 * as server, which exchange predicted public ports with the peer and try a direct connection. The
 * first thread to connect claims the shared XstuntConfig under its lock and publishes
 * connectChannel, which XConnect polls for.
 */
package com.drarano.mydlink.xstunt;

import com.drarano.mydlink.util.Common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class XStunt {
	/**
	 * Integer flag values, used for gFlagPublicNetwork and fingerprint.nDone, which are ints
	 * rather than booleans.
	 */
	private final static int True = 1;
	private final static int False = 0;

	/**
	 * Result codes returned by the public methods: ERR_NONE is 0 and every failure code is
	 * negative, which is why XProbe can treat any value below zero as a failure.
	 */
	public final static int ERR_NONE = 0;
	public final static int ERR_FAIL = -1;
	public final static int ERR_CREATE_SOCKET = -4000;
	public final static int ERR_CONNECT = -3999;
	public final static int ERR_VERSION = -3998;
	public final static int ERR_DUPLICATE_ID = -3997;
	public final static int ERR_PROBE = -3996;
	public final static int ERR_COMM_TIMEOUT = -3994;
	public final static int ERR_ECHO_TIMEOUT = -3993;
	public final static int ERR_RECEIVE = -3991;
	public final static int ERR_SYN_SEND = -3989;
	public final static int ERR_SYN_RECEIVE = -3990;
	public final static int ERR_ADDRPORT_RECEIVE = -3988;
	public final static int ERR_ADDRPORT_SEND = -3987;
	public final static int ERR_ASYMSERVER = -3986;
	public final static int ERR_ASYMCLIENT = -3985;
	public final static int ERR_PREDICT = -3984;
	public final static int ERR_SEND = -3983;
	public final static int ERR_TRYCONNECT = -3982;
	public final static int ERR_SETSOCKOPT = -3981;
	public final static int ERR_BIND = -3980;
	public final static int ERR_LISTEN = -3979;
	public final static int ERR_ASYM_TIMEOUT = -3978;
	public final static int ERR_ACCEPT = -3977;
	public final static int ERR_MATCH = -3976;
	public final static int ERR_SAME_NAT = -3975;
	public final static int ERR_HAIRPIN = -3974;
	public final static int ERR_RIA_ESTABLISH = -3973;
	public final static int ERR_RIA_STORE = -3972;
	public final static int ERR_RIA_FETCH = -3971;
	public final static int ERR_RIA_DUPID = -3970;
	public final static int ERR_RIA_NOTFIND = -3969;
	public final static int ERR_TIMEOUT = -3995;
	public final static int ERR_SELECT = -3992;

	/**
	 * BUILD_VER is stored in the fingerprint as the client version. MAX_MSG_SIZE sizes every
	 * receive buffer and caps the body length receiveMessage accepts. MAX_TEST_COUNT is both the
	 * number of PCC threads and the size of the tunnel and finish-flag arrays.
	 */
	private final static int BUILD_VER = 11;
	private final static int MAX_MSG_SIZE = 2048;
	private final static int MAX_TEST_COUNT = 6;

	/**
	 * Message type codes, written into the header with msgHdr.setType and compared with the parsed
	 * header type of each reply.
	 */
	public static final short Inform = (short) 0x102;
	public static final short ResponseOK = (short) 0x101;
	public static final short ChallRequest =(short)( 0x103);
	public static final short ChallReponse = (short) 0x12;
	public static final short Set = (short) 0x10;
	public static final short RequestFull = (short) 0x01;
	public static final short RequestMapping =  (short) 0x02;
	public static final short ConnRequest =  (short) 0x13;
	public static final short AuthRequest = (short) 0x11;
	public static final short ReqCtrlMapping = (short) 0x14;
	public static final short DeRegiReq =(short)(0x16);
	public static final short ErrorResponse = (short) 0x111;
	public static final short GetPeerReq = 21;
	public static final short HealthyCheckReq = 23;
	/**
	 * An increment equal to this value makes XPredict ignore the fingerprint increment and predict
	 * the observed port plus one.
	 */
	private final static int RANDOM_INCREMENT = 0x10000000;

	/**
	 * DEF_RECV_TIMEOUT is in milliseconds; a fifth of it (1000 ms) is the pause before the
	 * asymmetric step and the XTryConnect timeout, and three times it (15000 ms) is the
	 * control-socket read timeout. nTimeoutSec is also passed as milliseconds to setSoTimeout and
	 * select, so it waits 4000 ms.
	 */
	private final static int DEF_RECV_TIMEOUT = 5000; // millisecond
	private final static int nTimeoutSec = 4000;
	/**
	 * Tunnel roles: XConnect gives even PCC slots the client role and odd slots the server role.
	 */
	private final static int TUNNEL_MODE_SERVER = 1;
	private final static int TUNNEL_MODE_CLIENT = 2;
	/**
	 * Test types stored per slot; XAsymClient tests FUNC_ESI as a bit with a mask, so the values
	 * are distinct bits.
	 */
	private final static int FUNC_SNLT = 1;
	private final static int FUNC_SLT = 2;
	private final static int FUNC_ESI = 4;
	/* Server Control Port */
	private final static int ServerCtrlPort = 10777;
	/**
	 * ServerLogPort serves XBoot and XInit, ServerCommonPort serves XConnect and XDeRegister, and
	 * the control port above is used only by XServerHealth.
	 */
	private final static int ServerLogPort = 10778;
	private final static int ServerCommonPort = 10787;
	/**
	 * Sent as the client version while enable_v2_prpl is true. The same flag makes the control
	 * exchanges append the client ID. XBoot turns it off for an unexpected server version, and
	 * nothing in this class turns it back on.
	 */
	private final static int XSTUNT_CLIENT_VER = 1;
	boolean enable_v2_prpl = true;

	/**
	 * One slot per PCC test, filled by XConnect before each thread starts and read by that thread
	 * through its index.
	 */
	private PCCTunnel pccTunnel[];
	/**
	 * Shared between XConnect and the PCC threads; Reset replaces it with a fresh instance.
	 */
	private XstuntConfig xstuntConfig;
	private static final short CSTATE_IDLE = 0x01;
	/**
	 * gClientID comes from XInit and is sent in XConnect, XDeRegister and the control exchanges.
	 * gClientIP and gClientPort hold the public mapping the server reported to XBoot.
	 */
	private String gClientID;
	private int gClientIP;
	private int gClientPort;
	private int gServerVersion;
	private String gServerIP1;
	/**
	 * Set to True by XBoot when the server-reported address equals the socket's own local address,
	 * meaning no address translation was seen.
	 */
	private int gFlagPublicNetwork;
	private Fingerprint fingerprint;
	private XStuntServerInfo serverInfo;
	/**
	 * XConnect sets this to 1 once a tunnel exists; each PCC thread checks it after its own
	 * attempt and then quits without publishing a result.
	 */
	private int g_nExitPCCThread;

	private Socket serverLogSocket;
	/**
	 * connectChannel holds the winning tunnel, written by a PCC thread and handed out by
	 * getConnectChannel.
	 */
	private SocketChannel connectChannel;
	/**
	 * Registration connection that XInit keeps open on success; the next XInit, XDeRegister or
	 * close closes it.
	 */
	private SocketChannel tLogChannel;
	XStuntIOHandler testIoHandler;
	/**
	 * Connection opened by an FUNC_ESI client run from the predicted local address; it stays open
	 * until close() or until a later run replaces it.
	 */
	Socket sltSocket;

	/**
	 * Connects to the log port, sends RequestFull and reads one reply to learn the server version,
	 * the public mapping and the probe server addresses, then probes the NAT. Returns ERR_NONE,
	 * ERR_RECEIVE or ERR_FAIL for a missing or wrong reply, ERR_CONNECT for an unknown host and
	 * ERR_PROBE when probing fails. The selector and channel are closed in finally on every path.
	 */
	public int XBoot(String serverIp1, String serverIp2) {
		ByteBuffer outBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		int errCode = ERR_NONE;
		SocketChannel logChannel = null;
		Selector recvSelector = null;
		XStuntMsgData sendMsg = new XStuntMsgData();
		XStuntMsgData rcvMsg = new XStuntMsgData();
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();

		try {
			// Server
			if (!serverIp1.equals(null) && !serverIp2.equals(null)) {
				// Kept for XInit, XConnect and XDeRegister, which all connect to this address.
				gServerIP1 = serverIp1;
			}
			Common.LOG_DEBUG(this.getClass().getName(), "XBoot Start",
					"*****************************XBoot Start****************************");

			// step 1: TCP Connect to XBoot server 1
			logChannel = SocketChannel.open();
			// The channel is still blocking here, so the connect and the RequestFull write
			// complete before it is switched to non-blocking for the selector.
			logChannel.connect(new InetSocketAddress(serverIp1, ServerLogPort));

			Common.LOG_DEBUG(this.getClass().getName(), "XBoot ",
					"*************XBoot IP=" + serverIp1);
			Common.LOG_DEBUG(this.getClass().getName(), "XBoot ",
					"*************XBoot PORT=" + ServerLogPort);
			// step 2: send "RequestFull"
			sendMsg.msgHdr.setType(RequestFull);
			if (enable_v2_prpl) {
				sendMsg.clientVer.setVersion(XSTUNT_CLIENT_VER);
				sendMsg.setHasClientVer(true);
			}
			outBuf = msgHandler.XEncode(sendMsg);
			// XEncode returns a fresh buffer, so the buffer allocated at the top of the method is
			// never written.
			logChannel.write(outBuf);
			Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
					"Sended: RequestFull");

			// step 3: Check response
			System.setProperty("java.net.preferIPv6Addresses", "false");
			// The channel must be non-blocking before register, or the selector rejects it;
			// receiveMessage then waits on this selector with a timeout.
			recvSelector = Selector.open();
			logChannel.configureBlocking(false);
			logChannel.register(recvSelector, SelectionKey.OP_READ);

			// receiveMessage returns 0 for a timeout, a closed connection or an invalid length,
			// and a positive byte count only once a whole framed message is in inBuf.
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
						"Receive OK Fail");
				errCode = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
							"Request full error");
					errCode = ERR_RECEIVE;
				} else if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
							"Request full error");
					errCode = ERR_FAIL;
				}
			}

			if (errCode != ERR_NONE) {
				// The throw only jumps to the generic catch, which prints the trace; errCode keeps
				// the failure set above.
				throw new Exception();
			}

			// Without a server version in the reply the field keeps its earlier value. On a fresh
			// instance that is 0, which fails the check below, so enable_v2_prpl becomes false.
			if (rcvMsg.getHasServerVer()) {
				this.gServerVersion = rcvMsg.serverVer.getVersion();
			}
			if (this.gServerVersion > 1000 || this.gServerVersion < 1) {
				Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
						this.gServerVersion
								+ " is not the wanted server version, use the legacy way");
				enable_v2_prpl = false;
			}
			Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
					"New Version Server? " + enable_v2_prpl);
			// serRefMapping carries the address and port the server saw this connection come from.
			if (rcvMsg.getHasSerRefMapping()) {
				this.gClientPort = rcvMsg.serRefMapping.getPort();
				this.gClientIP = rcvMsg.serRefMapping.getAddr();

				/*
				 * If the NAT Gateway IP (last Gateway IP) was changed, client
				 * has to check the Nat type again.
				 */
				if (this.gClientIP != this.fingerprint.getNGAddr()) {
					// A changed public address clears nDone, so the check further down records the
					// new mapping in the fingerprint.
					this.fingerprint.setNDone(0);
				}
				/*
				 * gFlagPublicNetwork = True means that client is in public
				 * network without NAT.
				 */
				String clientLocalAddress = Common.intToIpNew(gClientIP);
				// intToIpNew gives a dotted string; substring(1) drops the slash
				// InetAddress.toString puts before the literal when no host name is set. The flag
				// is only ever set here, never cleared.
				if (clientLocalAddress.equals(logChannel.socket()
						.getLocalAddress().toString().substring(1))) {
					gFlagPublicNetwork = True;
				}
				Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
						"serRefMapping.getAddr="
								+ Common.intToIpNew(gClientIP));
				Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
						"logChannel.socket().getLocalAddress()="
								+ logChannel.socket().getLocalAddress()
										.toString().substring(1));
				Common.LOG_DEBUG(this.getClass().getName(), "XBoot",
						"flagPublicNetwork=" + gFlagPublicNetwork);
			}

			/* Server addresses and ports used for the mapping probes */
			if (rcvMsg.getHasServerConfig()) {
				// Of these, XCheckConeTcpProbe uses IP1, IP2, port 1 and port 2, and XAsymClient
				// uses IP1 with port 3.
				serverInfo.setServerIp1(Common.intToIpNew(rcvMsg.serverConfig
						.getIP1()));
				serverInfo.setServerIp2(Common.intToIpNew(rcvMsg.serverConfig
						.getIP2()));
				serverInfo.setServerPort1(rcvMsg.serverConfig.getwPort1());
				serverInfo.setServerPort2(rcvMsg.serverConfig.getwPort2());
				serverInfo.setServerPort3(rcvMsg.serverConfig.getwPort3());
				serverInfo.setServerPort4(rcvMsg.serverConfig.getwPort4());
				serverInfo.setServerPort5(rcvMsg.serverConfig.getwPort5());
				serverInfo.setServerPort6(rcvMsg.serverConfig.getwPort6());
				serverInfo.setServerPort7(rcvMsg.serverConfig.getwPort7());
				serverInfo.setServerPort8(rcvMsg.serverConfig.getwPort8());
			}

			// Records version, public mapping and build number unless the NAT check is marked
			// done.
			if (this.fingerprint.nDone != True) {
				this.fingerprint.setServerVer(this.gServerVersion);
				this.fingerprint.setNGAddr(this.gClientIP);
				this.fingerprint.setNGPort(this.gClientPort);
				this.fingerprint.setClientVer(BUILD_VER);
			}

			// The probe result only decides between ERR_NONE and ERR_PROBE; the probe sockets are
			// bound separately from this channel.
			int ProbeRet = XProbe(logChannel.socket());
			if (ProbeRet != ERR_NONE) {
				errCode = ERR_PROBE;
			}

		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XInit", uhe);
			errCode = ERR_CONNECT;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XInit", ioe);
			errCode = ERR_FAIL;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the selector and channel here covers the normal path and every exception
			// path alike.
			try {
				if (recvSelector != null) {
					recvSelector.close();
				}
				if (logChannel != null) {
					logChannel.close();
				}
			} catch (Exception e) {
				Common.LOG_DEBUG(this.getClass().getName(), "XInit",
						"Failed to release resource");
			}
		}
		return errCode;
	}

	/**
	 * Registers the client: connects to the log port, sends RequestMapping, then a Set message
	 * with the client ID, local address and port and idle state. On success the connection is
	 * handed to tLogChannel instead of being closed. Returns ERR_NONE, ERR_RECEIVE, ERR_FAIL or
	 * ERR_CONNECT.
	 */
	public int XInit(String serverIp1, String serverIp2, String myId) {
		int errCode = ERR_NONE;
		ByteBuffer outBuf;
		ByteBuffer inBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		XStuntMsgData sendMsg = new XStuntMsgData();
		XStuntMsgData rcvMsg;
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();
		SocketChannel logChannel = null;
		Selector recvSelector = null;
		try {
			// Server
			if (!serverIp1.equals(null) && !serverIp2.equals(null)) {
				gServerIP1 = serverIp1;
			}

			// Client ID
			if (!myId.equals(null)) {
				// Stored for XConnect, XDeRegister and the PCC control exchanges.
				gClientID = new String(myId);
			}

			Common.LOG_DEBUG(this.getClass().getName(), "XInit",
					"*****************************XInit Start****************************");

			// step 1: TCP connect to server
			logChannel = SocketChannel.open();
			// Connects to gServerIP1, which was just set from serverIp1 or remains from an earlier
			// call.
			logChannel.connect(new InetSocketAddress(gServerIP1,
					ServerLogPort));
			// Here the channel is registered before the first write, so both writes below run on a
			// non-blocking channel.
			recvSelector = Selector.open();
			logChannel.configureBlocking(false);
			logChannel.register(recvSelector, SelectionKey.OP_READ);

			// step 2: Request mapping
			sendMsg.msgHdr.setType(RequestMapping);
			if (enable_v2_prpl) {
				sendMsg.clientVer.setVersion(XSTUNT_CLIENT_VER);
				sendMsg.setHasClientVer(true);
			}

			outBuf = msgHandler.XEncode(sendMsg);
			logChannel.write(outBuf);

			// step 3: check response
			receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT);
			// The byte count from receiveMessage is not tested; a timeout surfaces as XParse
			// returning null or a non-OK type. That path sets ERR_FAIL and then throws
			// IOException, whose catch overwrites it with ERR_RECEIVE.
			rcvMsg = msgHandler.XParse(inBuf);
			if (rcvMsg == null || rcvMsg.msgHdr.getType() != ResponseOK) {
				Common.LOG_DEBUG(this.getClass().getName(), "XInit",
						"XStunt Request Mapping error");
				errCode = ERR_FAIL;
				throw new IOException("Request Mapping error");
			}

			sendMsg.reset();
			// step 4: set Client ID, Local Mapping, client state
			sendMsg.msgHdr.setType(Set);

			// set client ID
			sendMsg.setHasClientID(true);
			sendMsg.clientID.setID(gClientID);

			// set local mapping
			sendMsg.setHasLocalMapping(true);
			// The local mapping is the connection's own local address and port, packed into an int
			// by getLocalIpInt.
			int ipInt = getLocalIpInt(logChannel.socket().getLocalAddress());
			Common.LOG_DEBUG(this.getClass().getName(), "XInit",
					"logChannel LocalAddress="
							+ Common.intToIpNew((int) ipInt));
			sendMsg.localMapping.setAddr(ipInt);
			sendMsg.localMapping.setPort(logChannel.socket().getLocalPort());
			sendMsg.localMapping.setPad((byte) 0);
			sendMsg.localMapping.setNetType((short) 0);

			// set client state
			sendMsg.setHasClientState(true);
			sendMsg.clientState.setCliState(CSTATE_IDLE);

			// step 5: send the Set message
			outBuf.clear();
			outBuf = msgHandler.XEncode(sendMsg);
			logChannel.write(outBuf);
			Common.LOG_DEBUG(this.getClass().getName(), "XInit",
					"Sended: set client id, local mapping, client state");

			// Check response
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XInit",
						"Receive OK Fail");
				errCode = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(), "XInit",
							"XStunt Request Mapping error");
					errCode = ERR_RECEIVE;
				} else if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XInit",
							"SET Response fail");
					errCode = ERR_FAIL;
				}
			}

			// On success the open channel moves to tLogChannel; clearing logChannel stops the
			// finally block from closing it.
			if (errCode == ERR_NONE) {
				if (tLogChannel != null) {
					try {
						tLogChannel.close();
					} catch (Exception e) {

					}
				}
				tLogChannel = logChannel;
				logChannel = null;
			}

		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XInit", uhe);
			errCode = ERR_CONNECT;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XInit", ioe);
			errCode = ERR_RECEIVE;
		} catch (Exception e) {

		} finally {
			try {
				if (recvSelector != null) {
					recvSelector.close();
				}
				if (logChannel != null) {
					logChannel.close();
				}
			} catch (Exception e) {
				Common.LOG_DEBUG(this.getClass().getName(), "XInit",
						"Failed to release resource");
			}
		}

		return errCode;
	}

	/**
	 * Connects a caller-bound socket to one probe server, sends RequestMapping and builds an Echo
	 * from the public address and port in the reply, plus the socket's local address. Returns null
	 * when the connection, the read or the reply fails. The socket is left open for the caller to
	 * close.
	 */
	private Echo XCheckConeTcpProbe(Socket serverSocket, Socket echoSocket,
			int seq) throws IOException {
		InetSocketAddress serverAddr;
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();
		XStuntMsgData rcvMsg = null;
		XStuntMsgData sendMsg = new XStuntMsgData();
		Echo rep = null;
		OutputStream out;
		InputStream in;
		int readBytes = 0;
		byte data[];

		// seq / 2 picks the address and seq % 2 the port: seq 0 gives IP1:port1, seq 1 IP1:port2,
		// seq 2 IP2:port1, seq 3 IP2:port2. XPredict uses seq 1.
		serverAddr = new InetSocketAddress(
				(seq / 2 == 0) ? serverInfo.getServerIp1() : serverInfo
						.getServerIp2(), (seq % 2 == 0) ? serverInfo
						.getServerPort1() : serverInfo.getServerPort2());
		Common.LOG_DEBUG(this.getClass().getName(), "XCheckConeTcpProbe",
				"serverAddr = " + serverAddr);

		try {
			try {
				// 5000 ms bounds both the connect and each read on this socket.
				echoSocket.setSoTimeout(DEF_RECV_TIMEOUT);
				echoSocket.connect(serverAddr, DEF_RECV_TIMEOUT);
				out = echoSocket.getOutputStream();
				in = echoSocket.getInputStream();

				sendMsg.msgHdr.setType(RequestMapping);
				if (enable_v2_prpl) {
					sendMsg.clientVer.setVersion(XSTUNT_CLIENT_VER);
					sendMsg.setHasClientVer(true);
				}
				data = msgHandler.XEncodeToByte(sendMsg);
				out.write(data);

				data = new byte[64];
				// One read of at most 64 bytes; readBytes of 0 or -1 leaves rcvMsg null and the
				// method returns null.
				readBytes = in.read(data);
				if (readBytes > 0) {
					rcvMsg = msgHandler.XParseFromByte(data, readBytes);
				}

				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XCheckConeTcpProbe", "Request Mapping error, "
									+ readBytes);
					return rep;
				}

				if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XCheckConeTcpProbe", "Request Mapping error");
					return rep;
				}

				int nIp = rcvMsg.serRefMapping.getAddr();
				int wPort = rcvMsg.serRefMapping.getPort();
				rep = new Echo(nIp, wPort);
			} catch (SocketException e) {
				return rep;
			}

			// The local address is kept so XPredict can combine the interface that reached the
			// server with its own port.
			rep.setLocalAddress(echoSocket.getLocalAddress());
			Common.LOG_DEBUG(this.getClass().getName(),
					"XCheckConeTcpProbe",
					String.format("--> internal: %s, external: %s:%d", rep
							.getLocalAddress().toString(), Common
							.intToIpNew(rep.getIp()), rep.getPort()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rep;
	}

	/**
	 * Runs four probes, seq 0 to 3, each from a new socket bound to bindPort. bindPort starts at
	 * 1024 and only moves on after a non-socket IOException. Returns ERR_NONE once any probe has
	 * run and ERR_FAIL if none did.
	 */
	private int XCheckConeTcp(Socket serverSocket) {
		Echo[] repEcho;
		int ret = ERR_FAIL;
		int[] localPort;
		int i, bindPort = 1024;
		boolean enableReuse = true;
		try {

			repEcho = new Echo[4];
			localPort = new int[repEcho.length];

			for (i = 0; i < repEcho.length; i++) {
				repEcho[i] = null;
				localPort[i] = 0;
				try {
					Socket sock = new Socket();
					// SO_REUSEADDR lets the four probes bind the same port one after another.
					sock.setReuseAddress(enableReuse);
					sock.bind(new InetSocketAddress(bindPort));
					repEcho[i] = XCheckConeTcpProbe(serverSocket, sock, i);
					localPort[i] = sock.getLocalPort();
					sock.close();
					ret = ERR_NONE;
				} catch (SocketException e) {
					// A SocketException, which includes a failed bind, turns reuse off for later
					// attempts and moves on to the next probe without retrying.
					enableReuse = false;
				} catch (IOException e) {
					// retry the same probe on the next local port
					i = i == 0 ? (-1) : i - 1;
					// The index step-back above cancels the loop increment: a failure at i = 2
					// resets i to 1, and the loop runs i = 2 again on port 1025. Past port 65535
					// the method gives up with ret.
					if (++bindPort > 65535)
						return ret;
					continue;
				} catch (Exception e) {
					return ERR_FAIL;
				}

				try {
					// 50 ms pause between probes; an interrupt ends the loop early with ERR_NONE.
					Thread.sleep(50);
				} catch (Exception e) {
					return ERR_NONE;
				}
			}
			return ret;
		} catch (Exception e) {

		}

		return ERR_NONE;
	}

	/**
	 * Passes any negative code from XCheckConeTcp through and maps anything else to ERR_NONE.
	 */
	private int XProbe(Socket serverSocket) {
		int ret;

		ret = XCheckConeTcp(serverSocket);

		if (ret < 0) {
			return ret;
		}

		return ERR_NONE;
	}

	/**
	 * Server role of the hole punch, run on an open control channel. It predicts its own public
	 * mapping and sends it as Set, expects ResponseOK, reads the peer's prediction, answers
	 * ResponseOK and waits for the peer's ready value. Then it connects from the predicted local
	 * address to the peer's predicted public address. On success connResult holds the connection.
	 * Once prediction succeeds, the finally block closes ctrlChannel even after the early returns.
	 */
	private int XAsymServer(int nPCCIndex, Socket ctrlSocket,
			XStuntIOHandler ctrlIOHandler, SocketChannel ctrlChannel,
			ConnectResult connResult) {
		int ret;

		ByteBuffer outBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		Socket listenSocket = null;
		SocketChannel listenChannel;
		XStuntMsgData sendMsg = new XStuntMsgData();
		XStuntMsgData rcvMsg = new XStuntMsgData();
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();

		// Predict the public mapping of the next local socket
		PredictResult result = XPredict();
		ret = result.getResult();
		if (ret != ERR_NONE) {
			ret = ERR_PREDICT;
		} else {
			try {
				int peer_addr;
				int peer_port;
				System.out.println("ret = " + ret);
				// Send the predicted mapping to the server
				sendMsg.msgHdr.setType(Set);
				sendMsg.setHasPredictMapping(true);

				// The predicted IP goes through ipToInt, intToIpNew and ipToInt again before
				// setAddr; any byte-order change comes from those Common helpers.
				int tmpIP = new Long(Common.ipToInt(result.getGlobalAddr()
						.getAddress().getHostAddress())).intValue();
				String invIP = Common.intToIpNew(tmpIP);
				sendMsg.predictMapping.setAddr(new Long(Common.ipToInt(invIP))
						.intValue());

				// The port is byte-swapped for the wire: bytes are laid out low first and read
				// back big-endian. 8080 (0x1F90) becomes {0x90, 0x1F}, read as 0x901F = 36895. The
				// char cast keeps the low 16 bits.
				int tmpPort = (char) result.getGlobalAddr().getPort();
				byte bPort1[] = new byte[2];
				bPort1[0] = (byte) (tmpPort & 0xFF);
				bPort1[1] = (byte) (tmpPort >> 8 & 0xFF);

				ByteArrayInputStream iBS = new ByteArrayInputStream(bPort1);
				DataInputStream iDS = new DataInputStream(iBS);
				sendMsg.predictMapping.setPort(iDS.readUnsignedShort());

				outBuf = msgHandler.XEncode(sendMsg);
				// In v2 mode the client ID is appended after the encoded message.
				if (enable_v2_prpl) {
					XStuntIOHandler.appendIDStringToBuf(outBuf, gClientID);
				}

				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymServer thread " + nPCCIndex,
						"Sending predict port");

				ctrlChannel.write(outBuf);
				// Receive the server's response
				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymServer thread " + nPCCIndex,
						"Receiving predict port response");

				// The channel is blocking, so this read waits for data; only what arrives in this
				// one read is parsed.
				int readBytes = ctrlChannel.read(inBuf);
				System.out.println("readBytes = " + readBytes);

				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymServer thread " + nPCCIndex,
							"recv set Predict response error");
					return ERR_RECEIVE;
				}

				if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymServer thread " + nPCCIndex,
							"recv set Predict response error");
					return ERR_FAIL;
				}

				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymServer thread " + nPCCIndex,
						"Receiving predict ports from peer");
				// Cleared so the peer's prediction is read from the start of the buffer rather
				// than after the previous reply.
				inBuf.clear();
				ctrlChannel.read(inBuf);
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymServer thread " + nPCCIndex,
							"recv set Predict response error");
					return ERR_RECEIVE;
				}

				if (rcvMsg.msgHdr.getType() != Set) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymServer thread " + nPCCIndex,
							"recv set Predict response error");
					return ERR_FAIL;
				}

				peer_addr = rcvMsg.predictMapping.getAddr();
				peer_port = rcvMsg.predictMapping.getInvPort();

				// The acknowledgement is built on the reset message object, so it carries only the
				// ResponseOK type and, in v2, the appended ID.
				sendMsg.reset();
				sendMsg.msgHdr.setType(ResponseOK);
				outBuf = msgHandler.XEncode(sendMsg);
				if (enable_v2_prpl) {
					XStuntIOHandler.appendIDStringToBuf(outBuf, gClientID);
				}
				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymServer thread " + nPCCIndex,
						"Sending predict port received");

				ctrlChannel.write(outBuf);

				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymServer thread " + nPCCIndex,
						"Receiving ready from peer");
				// Receive
				// "ready" from peer

				ctrlSocket.setSoTimeout(nTimeoutSec);
				// Blocks up to nTimeoutSec (4000 ms) for the peer's ready value. The value is only
				// printed, so any value lets the connect go ahead.
				int echoRet = ctrlIOHandler.xReadINT32("Ready");
				ctrlIOHandler.close();
				System.out.println(echoRet);

				InetSocketAddress peerAddr = new InetSocketAddress(
						Common.intToIpNew(peer_addr), peer_port);
				// The channel is used to connect, not to listen: it binds to the local address
				// XPredict based its prediction on, so the connection leaves through the predicted
				// mapping.
				listenChannel = SocketChannel.open();
				listenSocket = listenChannel.socket();
				listenSocket.bind(result.getLocalAddr());

				try {
					// A 5000 ms connect timeout ends with ERR_SELECT; other connect errors reach
					// the generic catch.
					listenSocket.connect(peerAddr, DEF_RECV_TIMEOUT);
				} catch (SocketTimeoutException e) {
					return ERR_SELECT;
				}

				// PCCThread reads both the channel and the socket from connResult, so both are
				// set.
				connResult.setConnChannel(listenChannel);
				connResult.setPeerAddr(peerAddr.getAddress().getHostAddress());
				connResult.setPeerPort(peerAddr.getPort());
				connResult.setConnSocket(listenChannel.socket());

				ret = ERR_NONE;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (listenSocket != null) {
						listenSocket.close();
					}
				} catch (Exception e1) {

				}
				// Any exception after prediction closes the connecting socket and reports
				// ERR_ASYMSERVER.
				ret = ERR_ASYMSERVER;
			} finally {
				try {
					if (ctrlChannel != null) {
						ctrlChannel.close();
					}
				} catch (Exception e) {

				}
			}
		}
		return ret;
	}

	/**
	 * Predicts the public mapping of the next outgoing connection. It binds an ephemeral port,
	 * probes seq 1 to see its public mapping, closes it and rebinds the same address and port to
	 * check it can be reused. The result pairs the probe's local interface with that port as the
	 * local address, and the server-seen IP with a shifted port as the global address. Any
	 * exception, such as a failed probe leaving echo null, gives ERR_FAIL.
	 */
	private PredictResult XPredict() {
		Socket s;
		Socket s1;
		PredictResult result = new PredictResult();
		Echo echo;
		String firstAddr;
		int firstPort;
		try {
			// First local socket on an ephemeral port
			s = new Socket();
			// Reuse is set on both sockets so the second can bind the port the first just used.
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(0));
			firstAddr = s.getLocalAddress().getHostAddress();
			firstPort = s.getLocalPort();
			Common.LOG_DEBUG(this.getClass().getName(), "XPredict",
					"1st Local socket is :" + firstAddr + ":" + firstPort);

			// Echo
			echo = XCheckConeTcpProbe(serverLogSocket, s, 1);
			s.close();

			// Second local socket reusing the same address and port
			s1 = new Socket();
			// Keep-alive is set only on this second socket.
			s1.setReuseAddress(true);
			s1.setKeepAlive(true);
			s1.bind(new InetSocketAddress(firstAddr, firstPort));
			int localPort = s1.getLocalPort();
			Common.LOG_DEBUG(
					this.getClass().getName(),
					"XPredict",
					"2nd Local socket is :"
							+ s1.getLocalAddress().getHostAddress() + ":"
							+ s1.getLocalPort());
			InetAddress localAddr = echo.getLocalAddress();
			InetSocketAddress localSockAddr = new InetSocketAddress(localAddr,
					localPort);
			int peerPort;
			// Example: an observed port of 40000 with increment 2 predicts 40002; the
			// constructor's default increment of 0 predicts 40000; RANDOM_INCREMENT predicts
			// 40001.
			if (fingerprint.getIncrement() != RANDOM_INCREMENT) {
				peerPort = echo.getPort() + fingerprint.getIncrement();
			} else {
				peerPort = echo.getPort() + 1;
			}

			Common.LOG_DEBUG(this.getClass().getName(), "XPredict", String
					.format("** PREDICT %s --> %s:%d (inc: %d)",
							localAddr.getHostAddress(),
							Common.intToIpNew(echo.getIp()), peerPort,
							fingerprint.getIncrement()));

			InetSocketAddress globalSockAddr = new InetSocketAddress(
					Common.intToIpNew(echo.getIp()), peerPort);
			result.setLocalAddr(localSockAddr);
			result.setGlobalAddr(globalSockAddr);
			// Only the addresses are returned; callers bind new sockets to the local address with
			// reuse enabled.
			s1.close();
			result.setResult(ERR_NONE);
		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XPredict", e);
			result.setResult(ERR_FAIL);
		}
		return result;
	}

	/**
	 * Binds a socket to the predicted local address and tries to connect to the peer's predicted
	 * public address with a 1000 ms timeout. It returns ERR_NONE only if the socket connected and
	 * already has unread bytes. The socket is closed in finally on every path. XAsymClient ignores
	 * the result.
	 */
	private int XTryConnect(InetSocketAddress localAddr, int peerAddr,
			int peerPort, int testingfunc) {
		Socket auxSocket = null;
		try {
			auxSocket = new Socket();
			auxSocket.setReuseAddress(true);
			auxSocket.bind(localAddr);
			// The connect timeout is swallowed below, so a timeout falls through to the connection
			// check and gives ERR_FAIL.
			auxSocket.setSoTimeout(DEF_RECV_TIMEOUT / 5);
			try {

				auxSocket.connect(new InetSocketAddress(
						Common.intToIpNew(peerAddr), peerPort),
						DEF_RECV_TIMEOUT / 5);
			} catch (SocketTimeoutException e) {

			}

			if (auxSocket != null && auxSocket.isConnected()
					&& auxSocket.getInputStream().available() > 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XTryConnect",
						"XTryConnect Conneced.");
				return ERR_NONE;
			}
			return ERR_FAIL;

		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XTryConnect", e);
			return ERR_FAIL;
		} finally {
			try {
				if (auxSocket != null) {
					auxSocket.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Client role of the hole punch, the mirror of XAsymServer with the opposite message order. It
	 * first reads the peer's prediction, acknowledges it, sends its own prediction and waits for
	 * ResponseOK. It then either connects sltSocket to the server (ESI) or tries an outbound
	 * connect to the peer. Finally it listens on the predicted local address, sends ready and
	 * waits up to 4000 ms for the peer to connect in.
	 */
	private int XAsymClient(int nPCCIndex, int testingfunc,
			XStuntIOHandler ctrlIOHandler, SocketChannel ctrlChannel,
			ConnectResult connResult) {

		int ret;
		int peer_addr;
		int peer_port;
		Selector selector = null;
		boolean selectorOpen = false;
		ServerSocketChannel auxServerChannel = null;
		boolean auxServerChannelOpen = false;
		ServerSocket auxServerSocket = null;
		boolean auxServerSocketOpen = false;
		ByteBuffer outBuf;
		ByteBuffer inBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		XStuntMsgData sendMsg = new XStuntMsgData();
		XStuntMsgData rcvMsg = new XStuntMsgData();
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();

		// Predict the public mapping of the next local socket
		PredictResult result = XPredict();
		ret = result.getResult();
		if (ret != ERR_NONE) {
			ret = ERR_PREDICT;
		} else {
			try {
				// Receive the peer's predicted mapping from the server
				Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient "
						+ nPCCIndex, "Receiving predict ports of peer");

				// Blocking read of the peer's prediction; the first message here must be Set,
				// while XAsymServer first expects ResponseOK.
				int readBytes = ctrlChannel.read(inBuf);
				System.out.println("readBytes = " + readBytes);

				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient",
							"recv set Predict response error");
					return ERR_RECEIVE;
				}
				if (rcvMsg.msgHdr.getType() != Set) {
					Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient",
							"recv set Predict response error");
					return ERR_FAIL;
				}
				peer_addr = rcvMsg.predictMapping.getAddr();
				peer_port = rcvMsg.predictMapping.getInvPort();
				
				Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient "
						+ nPCCIndex,
						" Got predicted mapping Port: " + peer_port);
				// Acknowledge and send our own predicted mapping
				sendMsg.msgHdr.setType(ResponseOK);
				// Built on the message object while it is still fresh, so it carries only the
				// ResponseOK type and, in v2, the ID.
				outBuf = msgHandler.XEncode(sendMsg);
				Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient "
						+ nPCCIndex, "Responding predict ports received");
				if (enable_v2_prpl) {
					XStuntIOHandler.appendIDStringToBuf(outBuf, gClientID);
				}
				ctrlChannel.write(outBuf);

				sendMsg.reset();
				sendMsg.msgHdr.setType(Set);
				sendMsg.setHasPredictMapping(true);

				int tmpIP = new Long(Common.ipToInt(result.getGlobalAddr()
						.getAddress().getHostAddress())).intValue();
				String invIP = Common.intToIpNew(tmpIP);
				sendMsg.predictMapping.setAddr(new Long(Common.ipToInt(invIP))
						.intValue());

				int g_port = result.getGlobalAddr().getPort();
				// Same byte swap as XAsymServer, done with shifts: 8080 (0x1F90) becomes 0x901F.
				g_port = ((g_port & 0xFF) << 8) | ((g_port >> 8) & 0xFF);
				sendMsg.predictMapping.setPort(g_port);
				outBuf = msgHandler.XEncode(sendMsg);
				if (enable_v2_prpl) {
					XStuntIOHandler.appendIDStringToBuf(outBuf, gClientID);
				}

				Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient "
						+ nPCCIndex, "Sending predict ports of self");
				ctrlChannel.write(outBuf);

				Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient "
						+ nPCCIndex, "Receiving predict ports sending ok");

				inBuf.clear();
				ctrlChannel.read(inBuf);
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymClient thread " + nPCCIndex,
							"recv set Predict response error");
					return ERR_RECEIVE;
				}

				if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymClient thread " + nPCCIndex,
							"recv set Predict response error");
					return ERR_FAIL;
				}
				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymClient thread " + nPCCIndex, "Send address = "
								+ result.getGlobalAddr().getAddress()
										.getHostAddress() + ":"
								+ result.getGlobalAddr().getPort());

				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymClient thread " + nPCCIndex, "Bind local addr = "
								+ result.getLocalAddr().getAddress()
										.getHostAddress() + ":"
								+ result.getLocalAddr().getPort());

				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymClient thread " + nPCCIndex, "Receving addr = "
								+ Common.intToIpNew((int) peer_addr) + ":"
								+ peer_port);
				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymClient thread " + nPCCIndex, "testingfunc = "
								+ testingfunc);
				// Try to open a hole

				if ((testingfunc & FUNC_ESI) == FUNC_ESI) {
					// ESI slots are 0 and 1, and only the even slot runs the client role, so only
					// slot 0 opens sltSocket. It binds the predicted local address and connects to
					// server IP1 on port 3 with no timeout.
					sltSocket = new Socket();
					sltSocket.setReuseAddress(true);
					sltSocket.bind(result.getLocalAddr());
					sltSocket.connect(new InetSocketAddress(serverInfo
							.getServerIp1(), serverInfo.getServerPort3()));
				}

				if ((testingfunc & FUNC_ESI) != FUNC_ESI) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"XAsymClient thread " + nPCCIndex,
							"Try to open a hole to addr = "
									+ Common.intToIpNew(peer_addr) + ":"
									+ peer_port);
					// Non-ESI clients send an outbound attempt from the predicted local address
					// toward the peer before listening on it.
					XTryConnect(result.getLocalAddr(), peer_addr, peer_port,
							testingfunc);
				}

				InetSocketAddress peerSockAddr = new InetSocketAddress(
						Common.intToIpNew(peer_addr), peer_port);
				Common.LOG_DEBUG(this.getClass().getName(),
						"XAsymClient thread " + nPCCIndex,
						String.format("Listen on %s <predict %s>, waiting peer %s",
								result.getLocalAddr(), result.getGlobalAddr(),
								peerSockAddr.toString()));
				selector = Selector.open();
				selectorOpen = true;

				// The listener binds the same predicted address; reuse allows this right after
				// XTryConnect or the sltSocket bind used it.
				auxServerChannel = ServerSocketChannel.open();
				auxServerChannelOpen = true;
				auxServerChannel.socket().setReuseAddress(true);
				auxServerChannel.socket().bind(result.getLocalAddr());
				auxServerChannel.configureBlocking(false);

				Common.LOG_DEBUG(this.getClass().getName(), "XAsymClient "
						+ nPCCIndex, "Sending ready");

				int one = 1;
				if (enable_v2_prpl) {
					// Ready is the value 1, preceded by the client ID in v2 mode. It is sent only
					// after the listener is bound, so the peer's connect in XAsymServer has
					// something to reach.
					ctrlIOHandler.xWriteStringWithINT32(this.gClientID,
							gClientID.length(), one,
							"Sending ready w/ Client ID");

				} else {
					ctrlIOHandler.xWriteINT32(one, "Sending ready");
				}
				ctrlIOHandler.flush();
				// The handler is closed before waiting; ctrlChannel itself is closed in finally.
				ctrlIOHandler.close();

				// Preset so that a select timeout, where no key is ready, returns ERR_ASYMCLIENT.
				ret = ERR_ASYMCLIENT;

				auxServerChannel.register(selector, SelectionKey.OP_ACCEPT);
				if (selector.select(nTimeoutSec) <= 0) {

				} else {
					SelectionKey s;
					Iterator<SelectionKey> iter = selector.selectedKeys()
							.iterator();
					while (iter.hasNext()) {
						s = (SelectionKey) iter.next();
						iter.remove();
						if (s.isAcceptable()) {
							// The first acceptable key wins; its socket and channel go into
							// connResult and the loop stops.
							Socket socket = ((ServerSocketChannel) s.channel())
									.accept().socket();

							connResult.setConnChannel(socket.getChannel());
							connResult.setPeerAddr(socket.getInetAddress()
									.getHostAddress());
							connResult.setPeerPort(socket.getPort());
							connResult.setConnSocket(socket);

							ret = ERR_NONE;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = ERR_ASYMCLIENT;
			} finally {

				try {
					if (auxServerSocketOpen == true) {
						auxServerSocket.close();
					}
					if (selectorOpen == true) {
						selector.close();
					}
					if (auxServerChannelOpen == true) {
						auxServerChannel.close();
					}
					if (ctrlChannel != null) {
						ctrlChannel.close();
					}
				} catch (Exception e) {

				}
			}
		}
		return ret;
	}

	/**
	 * Authenticates on the common port, sends ConnRequest and then ReqCtrlMapping with the client
	 * and peer IDs, and reads a PCC_CSM table of control endpoints. It starts one PCCThread per
	 * slot, 500 ms apart, and polls every 500 ms until a tunnel is flagged, every thread has
	 * finished or the count runs out. The wait loop leaves errCode at ERR_NONE whether or not a
	 * tunnel was made, so callers check getConnectChannel. It needs gServerIP1 and gClientID from
	 * XInit and serverInfo from XBoot.
	 */
	public int XConnect(String peerId) {

		ByteBuffer inBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		ByteBuffer outBuf;
		XStuntMsgData rcvMsg = null;
		XStuntMsgData sendMsg = new XStuntMsgData();
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();
		SocketChannel comChannel = null;
		Selector recvSelector = null;

		int errCode = ERR_NONE;

		Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
				"======XConnect() start============");
		try {
			// step1 : Tcp Connecy to Server
			comChannel = SocketChannel.open();
			comChannel.connect(new InetSocketAddress(gServerIP1,
					ServerCommonPort));
			// Switched to non-blocking before registering, so every write in this method runs on a
			// non-blocking channel.
			comChannel.configureBlocking(false);

			recvSelector = Selector.open();
			comChannel.register(recvSelector, SelectionKey.OP_READ);

			// step2 : Auth Request
			sendMsg.msgHdr.setType(AuthRequest);
			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			// step3 : Check response
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) > 0) {
				// Parsed only when a whole message arrived; otherwise rcvMsg stays null and
				// becomes ERR_RECEIVE.
				rcvMsg = msgHandler.XParse(inBuf);
			}
			if (rcvMsg == null) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"XStunt Auth Request error");
				errCode = ERR_RECEIVE;
			} else if (rcvMsg.msgHdr.getType() != ChallRequest) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"XStunt Auth Request error");
				errCode = ERR_FAIL;
			}

			if (errCode != ERR_NONE) {
				throw new Exception();
			}

			// Each of the first 8 challenge bytes goes through Common.EncodeValue with key i + 1
			// into 4 bytes at offset 4 * i, filling 32 bytes; byte 3 lands at offsets 12 to 15.
			// Without a challenge string, the message sent next still has the AuthRequest type set
			// earlier.
			if (rcvMsg.getHasChRequestStr()) {
				sendMsg.msgHdr.setType(ChallReponse);
				sendMsg.setHasChResponseStr(true);

				byte tmp[] = new byte[4];
				byte[] cResponseByte = new byte[32];
				byte[] cRequestByte = rcvMsg.cRequestStr.getChallStr();

				for (int i = 0; i < 8; i++) {
					Common.EncodeValue(cRequestByte[i], tmp, i + 1);
					for (int j = 0; j < 4; j++) {
						cResponseByte[i * 4 + j] = tmp[j];
					}
				}
				sendMsg.cResponseStr.setChallStr(cResponseByte);
			}

			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			// Check OK
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"Receive OK for challenge fail");
				errCode = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null || rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
							"XStunt Response Ok error");
					errCode = ERR_FAIL;
				}
			}

			if (errCode != ERR_NONE) {
				throw new Exception();
			}

			// Reset before building ConnRequest.
			sendMsg.reset();

			// step3: sending ConnRequest to ask for a mapping
			sendMsg.msgHdr.setType(ConnRequest);
			// set Client ID
			sendMsg.clientID.setID(gClientID);

			// set Peer ID
			sendMsg.peerID.setID(peerId);
			// The peer ID names the client to connect to; the server's reply only has to be
			// ResponseOK.
			sendMsg.setHasPeerID(true);
			sendMsg.setHasClientID(true);

			Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
					"Client ID=" + gClientID);
			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			// Check response for ConnRequest
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"Receive OK for sending client info fail");
				errCode = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null || rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
							"XStunt Response Ok error");
					errCode = ERR_FAIL;
				}
			}

			if (errCode != ERR_NONE) {
				throw new Exception();
			}

			// step4: sending connect request to server
			sendMsg.reset();

			// The reply to this request must carry the PCC_CSM table, checked below.
			sendMsg.msgHdr.setType(ReqCtrlMapping);
			// set client id
			sendMsg.clientID.setID(gClientID);

			// set peer id
			sendMsg.peerID.setID(peerId);
			sendMsg.setHasPeerID(true);
			sendMsg.setHasClientID(true);

			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			// check PCC mapping
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"Receive OK for control mapping fail");
				errCode = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null || rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
							"XStunt Response NULL");
					errCode = ERR_FAIL;
				}
			}

			if (errCode != ERR_NONE) {
				throw new Exception();
			}

			if (!rcvMsg.getHasPCC_CSM()) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"XStunt Response WITHOUT PCC_CSM");
				throw new Exception();
			}

			// create one thread per PCC test
			PCCThread[] pccThread = new PCCThread[MAX_TEST_COUNT];

			byte byteShort[] = new byte[2];
			ByteBuffer buf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);

			// The table bytes are copied to the start of buf, then read with absolute offsets,
			// which ByteBuffer decodes big-endian.
			buf.put(rcvMsg.PCC_CSM.getPccAddr());

			for (int i = 0; i < MAX_TEST_COUNT; i++) {
				/* Create PCCTunnel array */
				pccTunnel[i] = new PCCTunnel();
				xstuntConfig.iFlagFinishTest[i] = false;
				int intPort;
				int intIP;
				// A length of 96 means six 16-byte entries with a big-endian port at 16i+2 and the
				// IP at 16i+4; entry 3 has its port at 50..51 and its IP at 52..55.
				if (rcvMsg.PCC_CSM.getLength() == 96) {
					buf.position(16 * i + 2);
					buf.get(byteShort, 0, 2);

					ByteArrayInputStream iBS = new ByteArrayInputStream(
							byteShort);
					DataInputStream iDS = new DataInputStream(iBS);
					intPort = iDS.readUnsignedShort();
					intIP = buf.getInt((16 * i + 4));
				} else {
					// Other lengths use 8-byte entries with the port stored low byte first: bytes
					// {0x90, 0x1F} give 0x1F90 = 8080. Entry 3 has its port at 26..27 and its IP
					// at 28..31.
					buf.position(8 * i + 2);
					buf.get(byteShort, 0, 2);
					intPort = (int) (byteShort[0] & 0xFF)
							| ((int) (byteShort[1] & 0xFF) << 8);

					intIP = buf.getInt((8 * i + 4));
				}

				String stringIP = Common.intToIpNew(intIP);

				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"PCC_CSM IP = " + stringIP);
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"PCC_CSM port = " + intPort);

				pccTunnel[i].setControlPort(intPort);
				// The thread connects to server IP1 from XBoot on the table's port; the IP read
				// from the table is only logged.
				pccTunnel[i].setControlIP(serverInfo.getServerIp1());

				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"PCC_CSM IP=" + serverInfo.getServerIp1());
				// Slots 0 and 1 run FUNC_ESI, 2 and 3 FUNC_SNLT, 4 and 5 FUNC_SLT, so each test
				// type gets one client and one server thread.
				switch (i / 2) {
				case 0:
					pccTunnel[i].setITestType(FUNC_ESI);
					break;
				case 1:
					pccTunnel[i].setITestType(FUNC_SNLT);
					break;
				case 2:
					pccTunnel[i].setITestType(FUNC_SLT);
					break;
				default:
					break;
				}

				if (i % 2 == 0) {
					pccTunnel[i].setIMode(TUNNEL_MODE_CLIENT);
				} else {
					pccTunnel[i].setIMode(TUNNEL_MODE_SERVER);
				}

				pccThread[i] = new PCCThread(i);
				pccThread[i].start();
				// Threads start 500 ms apart, so the last one starts about 2.5 s after the first.
				Thread.sleep(500);
			}

			// Each pass sleeps 500 ms and then checks the tunnel flag and the finish flags. The
			// count check breaks when nTimeCount reaches 31, so without a tunnel the wait ends
			// after about 15.5 s of sleeps.
			int nTimeCount = 0;
			while (true) {
				boolean IsTestStop = true;
				Thread.sleep(500);
				if (xstuntConfig.hasCreatedTunnel()) {
					// Threads are not interrupted or joined; any still running see this flag after
					// their current attempt and exit.
					this.g_nExitPCCThread = 1;
					Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
							"Get Tunnel Success");
					break;
				} else {
					for (int i = 0; i < MAX_TEST_COUNT; i++) {
						if (!xstuntConfig.iFlagFinishTest[i]) {
							IsTestStop = false;
						}
					}
				}
				nTimeCount++;
				/* 30*500 = 15 sec */
				if (IsTestStop | nTimeCount > 30) {
					break;
				}
			}

		} catch (SocketException e1) {
			// A SocketException anywhere in the method is reported as ERR_RECEIVE; every other
			// failure, including the throws after bad replies, is ERR_FAIL.
			errCode = ERR_RECEIVE;
		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XConnect", e);
			errCode = ERR_FAIL;
		} finally {
			try {
				if (recvSelector != null) {
					recvSelector.close();
				}
				if (comChannel != null) {
					comChannel.close();
				}
			} catch (Exception e) {
				Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
						"Failed to release resource");
			}
		}
		Common.LOG_DEBUG(this.getClass().getName(), "XConnect",
				"End of XSTUNT process, return " + errCode);
		return errCode;
	}

	/**
	 * Client side of the control-channel echo, followed by XAsymClient. It connects to the slot's
	 * control endpoint and sends 1 (after the client ID in v2), reads the echoed value and sends
	 * that value back. After a 1000 ms pause it hands the channel to XAsymClient. It returns
	 * ERR_NONE on every path, so PCCThread tells success apart by whether result holds a socket.
	 */
	private int XClient(int nPCCIndex, int testingfun, String ip, int port,
			ConnectResult result) {
		int errCode;
		int echoRet = 0;
		Socket ctrlSocket = null;
		SocketChannel ctrlChannel = null;
		XStuntIOHandler ctrlIOHandler = null;
		Common.LOG_DEBUG(this.getClass().getName(), "XClient Thread "
				+ nPCCIndex, "*******Start XCLIENT");
		try {
			ctrlChannel = SocketChannel.open();
			ctrlChannel.connect(new InetSocketAddress(ip, port));
			Common.LOG_DEBUG(this.getClass().getName(), "XClient Thread "
					+ nPCCIndex, "control channel=" + ip + ":" + port);
			ctrlSocket = ctrlChannel.socket();
			// 15000 ms read timeout for the echo exchange.
			ctrlSocket.setSoTimeout(DEF_RECV_TIMEOUT * 3);

			ctrlIOHandler = new XStuntIOHandler(null, ctrlSocket);
			ctrlIOHandler.init();

			int one = 1;
			if (enable_v2_prpl) {
				Common.LOG_DEBUG(this.getClass().getName(), "XClient Thread "
						+ nPCCIndex, "Sending Echo 1");
				ctrlIOHandler.xWriteStringWithINT32(
						gClientID, gClientID.length(), one,
						"Sending Client ID + first echo");
				ctrlIOHandler.flush();
				Common.LOG_DEBUG(this.getClass().getName(), "XClient Thread "
						+ nPCCIndex, "Receiving Echo");
				// The server's reply is echoed back unchanged, completing the three-message
				// exchange that XServer expects.
				echoRet = ctrlIOHandler.xReadINT32("Reading echo");
				Common.LOG_DEBUG(this.getClass().getName(), "XClient Thread "
						+ nPCCIndex, "Sending Echo 2");

				ctrlIOHandler.xWriteStringWithINT32(
						this.gClientID, gClientID.length(), echoRet,
						"Sending Client ID + first echo");
				ctrlIOHandler.flush();
			} else {
				// Sending the Echo
				ctrlIOHandler.xWriteINT32(one,
						"Sending echo");
				ctrlIOHandler.flush();
				echoRet = ctrlIOHandler.xReadINT32("Reading echo");
				ctrlIOHandler.xWriteINT32(echoRet,
						"Sending echo");
				ctrlIOHandler.flush();
			}

			try {
				// A 1000 ms pause between the echo and the prediction exchange; an interrupt just
				// shortens it.
				Thread.sleep(DEF_RECV_TIMEOUT / 5);
			} catch (Exception e) {

			}

			errCode = XAsymClient(nPCCIndex, testingfun, ctrlIOHandler,
					ctrlChannel, result);
			// A failed attempt closes whatever connection XAsymClient stored, so PCCThread does
			// not keep it as a tunnel.
			if (errCode != ERR_NONE && result.getConnSocket() != null) {
				result.getConnSocket().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XClient Thread "
					+ nPCCIndex, e);
			errCode = ERR_NONE;
		} finally {
			try {
				if (ctrlIOHandler != null) {
					ctrlIOHandler.close();
				}
				if (ctrlSocket != null) {
					ctrlSocket.close();
				}
				if (ctrlChannel != null) {
					ctrlChannel.close();
				}
			} catch (Exception e) {

			}
		}

		Common.LOG_DEBUG(this.getClass().getName(), "XClient Thread "
				+ nPCCIndex, "XClient Success ");
		return ERR_NONE;
	}

	/**
	 * Server side of the control-channel echo, followed by XAsymServer. In v2 it first sends the
	 * client ID, then reads the client's value, returns it (with the ID in v2) and reads the
	 * client's second echo. It then pauses 1000 ms and runs XAsymServer. Returns ERR_NONE,
	 * ERR_ASYMSERVER when the hole punch fails, or ERR_FAIL on an exception.
	 */
	private int XServer(int nPCCIndex, String ip, int port, ConnectResult result) {
		int errCode;
		int echoRet;
		Socket ctrlSocket = null;
		SocketChannel ctrlChannel = null;

		XStuntIOHandler ctrlIOHandler = null;
		try {
			Common.LOG_DEBUG(this.getClass().getName(), "XServer Thread "
					+ nPCCIndex, "*******Start XServer");

			ctrlChannel = SocketChannel.open();
			ctrlChannel.connect(new InetSocketAddress(ip, port));
			ctrlSocket = ctrlChannel.socket();
			ctrlSocket.setSoTimeout(DEF_RECV_TIMEOUT * 3);

			ctrlIOHandler = new XStuntIOHandler(null, ctrlSocket);
			ctrlIOHandler.init();
			if (enable_v2_prpl) {
				ctrlIOHandler.writeTagString(this.gClientID,
						gClientID.length(), "Sending Client ID");
				ctrlIOHandler.flush();
			}

			Common.LOG_DEBUG(this.getClass().getName(), "XServer Thread "
					+ nPCCIndex, "Receiving echo 1");

			// Receiving the Echo
			echoRet = ctrlIOHandler.xReadINT32("Reading echo");
			Common.LOG_DEBUG(this.getClass().getName(), "XServer Thread "
					+ nPCCIndex, "Sending echo");
			// Whatever value the client sent is returned as is; the client then echoes it once
			// more.
			if (enable_v2_prpl) {
				ctrlIOHandler.xWriteStringWithINT32(this.gClientID,
						gClientID.length(), echoRet, "Sending Client ID");
			} else {
				ctrlIOHandler.xWriteINT32(echoRet,
						"Sending echo");
			}

			ctrlIOHandler.flush();

			Common.LOG_DEBUG(this.getClass().getName(), "XServer Thread "
					+ nPCCIndex, "Receiving echo 2");
			// The second echo is read but not compared with what was sent.
			echoRet = ctrlIOHandler.xReadINT32("Reading echo");

			try {
				Thread.sleep(DEF_RECV_TIMEOUT / 5);
			} catch (Exception e) {

			}

			errCode = XAsymServer(nPCCIndex, ctrlSocket, ctrlIOHandler,
					ctrlChannel, result);
			// Any XAsymServer failure becomes ERR_ASYMSERVER, and a half-made connection in result
			// is closed.
			if (errCode != ERR_NONE) {
				errCode = ERR_ASYMSERVER;
				if (result.getConnSocket() != null) {
					result.getConnSocket().close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "XServer Thread "
					+ nPCCIndex, e);
			errCode = ERR_FAIL;
		} finally {
			try {
				if (ctrlIOHandler != null) {
					ctrlIOHandler.close();
				}
				if (ctrlSocket != null) {
					ctrlSocket.close();
				}
				if (ctrlChannel != null) {
					ctrlChannel.close();
				}
			} catch (Exception e) {

			}
		}
		Common.LOG_DEBUG(this.getClass().getName(), "XServer Thread "
				+ nPCCIndex, "XServer Success");
		return errCode;
	}

	/**
	 * Authenticates on the common port like XConnect, sends DeRegiReq with the client ID and
	 * expects ResponseOK. The registration connection in tLogChannel is closed in finally whatever
	 * the outcome. Exceptions are only logged, so ret keeps the last code set.
	 */
	public int XDeRegister() {
		int ret = ERR_NONE;
		ByteBuffer outBuf;
		ByteBuffer inBuf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
		XStuntMsgData sendMsg = new XStuntMsgData();
		XStuntMsgData rcvMsg = new XStuntMsgData();
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();
		SocketChannel comChannel = null;
		Selector recvSelector = null;

		try {
			// Step 1: Get Authentication
			Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
					"****START XDeRegister");
			comChannel = SocketChannel.open();
			// This connect and the AuthRequest write below happen in blocking mode; the selector
			// is set up only for the replies.
			comChannel.connect(new InetSocketAddress(gServerIP1,
					ServerCommonPort));

			// step2 : Auth Request
			sendMsg.msgHdr.setType(AuthRequest);
			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			// step3 : Check response
			System.setProperty("java.net.preferIPv6Addresses", "false");
			recvSelector = Selector.open();
			comChannel.configureBlocking(false);
			comChannel.register(recvSelector, SelectionKey.OP_READ);

			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
						"Receive OK Fail");
				ret = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
							"XStunt Auth Request error");
					ret = ERR_RECEIVE;
				} else if (rcvMsg.msgHdr.getType() != ChallRequest) {
					Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
							"XStunt Auth Request error");
					ret = ERR_FAIL;
				}
			}

			if (ret != ERR_NONE) {
				throw new Exception();
			}

			// Step 2: Response Challenge
			if (rcvMsg.getHasChRequestStr()) {

				// Unlike XConnect, the message is reset before the challenge response. Without a
				// challenge string the AuthRequest built earlier is sent again.
				sendMsg.reset();
				sendMsg.msgHdr.setType(ChallReponse);

				sendMsg.setHasChResponseStr(true);

				byte tmp[] = new byte[4];
				byte[] cResponseByte = new byte[32];
				byte[] cRequestByte = rcvMsg.cRequestStr.getChallStr();

				for (int i = 0; i < 8; i++) {
					Common.EncodeValue(cRequestByte[i], tmp, i + 1);
					for (int j = 0; j < 4; j++) {
						cResponseByte[i * 4 + j] = tmp[j];
					}
				}
				sendMsg.cResponseStr.setChallStr(cResponseByte);
			}

			// Step 3: Send Response Challenge
			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
						"Receive OK Fail");
				ret = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
							"XStunt Response Ok error");
					ret = ERR_RECEIVE;
				} else if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
							"XStunt Response Ok error");
					ret = ERR_FAIL;
				}
			}

			if (ret != ERR_NONE) {
				throw new Exception();
			}

			// Step 4: Send DeRegister msg
			sendMsg.reset();
			// Reset again so the deregistration carries only the type and client ID.
			sendMsg.msgHdr.setType(DeRegiReq);

			sendMsg.setHasClientID(true);

			sendMsg.clientID.setID(gClientID);

			outBuf = msgHandler.XEncode(sendMsg);
			comChannel.write(outBuf);

			// Step 5:Confirm DeRegister
			if (receiveMessage(recvSelector, inBuf, DEF_RECV_TIMEOUT) == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
						"Receive OK Fail");
				ret = ERR_RECEIVE;
			} else {
				rcvMsg = msgHandler.XParse(inBuf);
				if (rcvMsg == null) {
					Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
							"XStunt Response Ok error");
					ret = ERR_RECEIVE;
				} else if (rcvMsg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG(this.getClass().getName(), "XDeRegister",
							"XStunt Response Ok error");
					ret = ERR_FAIL;
				}
			}
		} catch (Exception e) {
			Common.LOG_ERROR(this.getClass().getName(), "XDeRegister", e);
		} finally {
			try {
				if (recvSelector != null) {
					recvSelector.close();
				}
			} catch (IOException e) {

			}

			try {
				if (comChannel != null) {
					comChannel.close();
				}
			} catch (IOException e) {

			}

			try {
				// Cleared as well as closed, so close() and a later XInit do not touch it again.
				if (tLogChannel != null) {
					tLogChannel.close();
					tLogChannel = null;
				}
			} catch (IOException e) {

			}

		}
		return ret;
	}

	/**
	 * Reads one framed message from the channel ready on the selector. The header is 4 bytes with
	 * a signed 16-bit big-endian body length at offset 2. Returns the total byte count once header
	 * and body are in inBuf, otherwise 0 for a null argument, a select timeout, a read of 0 or -1,
	 * or an invalid length. inBuf is left with its position at the end of the data.
	 */
	private static int receiveMessage(Selector selector, ByteBuffer inBuf,
			int timeoutMillis) throws IOException {
		int ret = 0;
		if (selector == null || inBuf == null) {
			return ret;
		}
		boolean foundHeader = false;
		boolean msgFinished = false;
		int ALL_HEADER_LENGTH = 4;
		int TCP_LENGTH_OFFSET = 2;
		int msgBodyLength = 0;
		int ttl_read = 0;
		inBuf.clear();
		// The limit starts at the header length, so the first reads cannot take bytes beyond the
		// header.
		inBuf.limit(ALL_HEADER_LENGTH);
		// Each select waits up to timeoutMillis, so a message that arrives in several pieces can
		// take longer than one timeout in total.
		while (msgFinished == false && selector.select(timeoutMillis) > 0) {
			Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
			if (itr.hasNext() == false) {
				continue;
			}
			SelectionKey sk = itr.next();
			// Only the first selected key is handled; the selector is meant to hold one channel.
			itr.remove();

			if (sk.isReadable() == false) {
				continue;
			}
			SocketChannel client = (SocketChannel) sk.channel();

			int numberRead = client.read(inBuf);
			if (numberRead <= 0) {
				Common.LOG_DEBUG(XStunt.class.getName(), "receiveMessage",
						"Read data failed");
				break;
			}
			ttl_read += numberRead;
			if (!foundHeader && ttl_read >= ALL_HEADER_LENGTH) {
				// getShort is signed: 0x8000 reads as -32768 and is rejected, and anything above
				// capacity minus 4 (2044 for a 2048-byte buffer) is rejected as well.
				msgBodyLength = inBuf.getShort(TCP_LENGTH_OFFSET);
				if (msgBodyLength < 0
						|| msgBodyLength > inBuf.capacity() - ALL_HEADER_LENGTH) {
					Common.LOG_DEBUG(XStunt.class.getName(), "receiveMessage",
							"Invalid message length " + msgBodyLength);
					break;
				}
				// Raising the limit to exactly header plus body keeps any bytes of a following
				// message in the socket; a length of 16 sets the limit to 20.
				inBuf.limit(ALL_HEADER_LENGTH + msgBodyLength);
				foundHeader = true;
			}
			// With length 16, the method returns 20 once 20 bytes have been read, however many
			// reads that took.
			if (foundHeader && ttl_read >= ALL_HEADER_LENGTH + msgBodyLength) {
				msgFinished = true;
			} else {
				msgFinished = false;
			}
		}
		if (msgFinished) {
			ret = ttl_read;
		}
		return ret;
	}

	/**
	 * Replaces the shared config, which clears the tunnel, claim and finish flags, and resets the
	 * exit flag so XConnect can run its threads again.
	 */
	public void Reset() {
		xstuntConfig = new XstuntConfig();
		g_nExitPCCThread = 0;
	}

	/**
	 * Filled by XAsymServer or XAsymClient with the connected socket, its channel and the peer's
	 * address; PCCThread either publishes the channel as connectChannel or closes it.
	 */
	class ConnectResult {
		private Socket connSocket = null;
		private SocketChannel connChannel = null;
		private String peerAddr;
		private int peerPort;

		public SocketChannel getConnChannel() {
			return connChannel;
		}

		public void setConnChannel(SocketChannel connChannel) {
			this.connChannel = connChannel;
		}

		public Socket getConnSocket() {
			return connSocket;
		}

		public void setConnSocket(Socket connSocket) {
			this.connSocket = connSocket;
		}

		public String getPeerAddr() {
			return peerAddr;
		}

		public void setPeerAddr(String peerAddr) {
			this.peerAddr = peerAddr;
		}

		public int getPeerPort() {
			return peerPort;
		}

		public void setPeerPort(int peerPort) {
			this.peerPort = peerPort;
		}
	}

	/**
	 * State shared by XConnect and the PCC threads: whether a tunnel exists, which slot made it
	 * and its peer address, the first-success claim flag and one finish flag per slot. Threads
	 * change the claim and the tunnel fields inside synchronized (xstuntConfig); XConnect reads
	 * the flags without locking.
	 */
	class XstuntConfig {
		private boolean iFlagPCCTest;
		public boolean hasTunnelCreated;
		private int iSuccessTunnel;
		private String pAddrPeerIP;
		private int pAddrPeerPort;
		/**
		 * One flag per slot. XConnect clears a slot's flag before starting its thread, and the
		 * thread sets it when it ends without winning.
		 */
		public boolean[] iFlagFinishTest = new boolean[MAX_TEST_COUNT];
		private Thread thread;

		public XstuntConfig() {
			thread = null;
			iFlagPCCTest = false;
			hasTunnelCreated = false;
			iSuccessTunnel = 0;
			pAddrPeerIP = null;
		}

		public Thread getThread() {
			return thread;
		}

		public void setThread(Thread thread) {
			this.thread = thread;
		}

		public boolean getIFlagPCCTest() {
			return iFlagPCCTest;
		}

		public void setIFlagPCCTest(boolean flagPCCTest) {
			iFlagPCCTest = flagPCCTest;
		}

		public int getISuccessTunnel() {
			return iSuccessTunnel;
		}

		public void setISuccessTunnel(int successTunnel) {
			iSuccessTunnel = successTunnel;
		}

		public boolean hasCreatedTunnel() {
			return hasTunnelCreated;
		}

		public void setCreatedTunnel(boolean val) {
			hasTunnelCreated = val;
		}

		public String getPAddrPeerIP() {
			return pAddrPeerIP;
		}

		public void setPAddrPeerIP(String addrPeerAddr) {
			pAddrPeerIP = addrPeerAddr;
		}

		public int getPAddrPeerPort() {
			return pAddrPeerPort;
		}

		public void setPAddrPeerPort(int addrPeerPort) {
			pAddrPeerPort = addrPeerPort;
		}
	}

	/**
	 * Runs one slot's test in the role pccTunnel gives it. After the attempt it quits if
	 * g_nExitPCCThread is 1. Given a connection, it claims iFlagPCCTest under the config lock,
	 * sends an int and reads one reply over the tunnel, then records itself as the winner and
	 * returns. All other outcomes, caught exceptions included, fall through to the line that sets
	 * its finish flag, which XConnect watches.
	 */
	class PCCThread extends Thread {
		private boolean isRecvRunning;
		private int iRet;
		private int nPCCIndex;
		ConnectResult result;
		public int connectResult;

		public PCCThread(int nPCC) {
			super();
			isRecvRunning = true;
			result = new ConnectResult();
			connectResult = -1;
			iRet = ERR_FAIL;
			nPCCIndex = nPCC;
		}

		public void stopPCCThread() {
			setRecvRunning(false);
		}

		public void run() {
			ByteBuffer buf;

			try {
				Common.LOG_DEBUG(this.getClass().getName(), "Run-PCCThread",
						"Tunnel Start!!");

				// Even slots, given TUNNEL_MODE_CLIENT by XConnect, run XClient; odd slots run
				// XServer.
				if (pccTunnel[nPCCIndex].getIMode() == TUNNEL_MODE_CLIENT) {
					iRet = XClient(nPCCIndex, pccTunnel[nPCCIndex]
							.getITestType(), pccTunnel[nPCCIndex].getControlIP(),
							pccTunnel[nPCCIndex].getControlPort(), result);

					if (iRet != ERR_NONE) {
						Common.LOG_DEBUG(this.getClass().getName(),
								"Run-PCCThread " + nPCCIndex,
								"************ XClient Fail ************");
					} else {
						Common.LOG_DEBUG(this.getClass().getName(),
								"Run-PCCThread " + nPCCIndex,
								"************ XClient Success ************");
					}
				} else {

					iRet = XServer(nPCCIndex, pccTunnel[nPCCIndex]
							.getControlIP(), pccTunnel[nPCCIndex]
							.getControlPort(), result);

					if (iRet != ERR_NONE) {
						Common.LOG_DEBUG(this.getClass().getName(),
								"Run-PCCThread " + nPCCIndex,
								"************ XServer Fail ************");
					} else {
						Common.LOG_DEBUG(this.getClass().getName(),
								"Run-PCCThread " + nPCCIndex,
								"************ XServer Success ************");
					}

				}

				// A thread that finishes after another thread has already won leaves here, even if
				// it made a connection of its own.
				if (g_nExitPCCThread == 1) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"Run-PCCThread " + nPCCIndex,
							"g_nExitPCCThread==1 exit");

					throw new Exception("g_nExitPCCThread becomes 1");
				}

				// A connection counts only when the role method returned ERR_NONE and left a
				// socket in result.
				if (iRet != ERR_NONE) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"Run-PCCThread " + nPCCIndex, "Connect fail exit");
				} else if (iRet == ERR_NONE && result.getConnSocket() != null) {
					Common.LOG_DEBUG(this.getClass().getName(),
							"Run-PCCThread " + nPCCIndex, "Connect ERR_NONE");

					synchronized (xstuntConfig) {
						// Only the first thread to reach this point sets the claim; a later one
						// closes its channel and socket and throws, which ends in its finish flag
						// being set.
						if (xstuntConfig.iFlagPCCTest) {
							if (result.getConnChannel().isConnected()) {
								result.getConnChannel().close();
							}
							if (!result.getConnSocket().isClosed()) {
								result.getConnSocket().close();
							}
							throw new Exception(
									"iFlagPCCTest is already True");
						}
						xstuntConfig.iFlagPCCTest = true;
					}

					if (result.getConnChannel() != null) {
						// Writes the int 1 as 4 big-endian bytes and reads whatever arrives in one
						// read; the reply is not checked.
						buf = ByteBuffer.allocateDirect(MAX_MSG_SIZE);
						buf.putInt(1);
						buf.flip();
						result.getConnChannel().write(buf);
						buf.clear();
						result.getConnChannel().read(buf);
						Common.LOG_DEBUG(this.getClass().getName(),
								"Run-PCCThread " + nPCCIndex, "read");
					} else {
						Common.LOG_DEBUG(this.getClass().getName(),
								"Run-PCCThread " + nPCCIndex,
								"getConnChannel() == NULL");
					}

					Common.LOG_DEBUG(this.getClass().getName(),
							"Run-PCCThread " + nPCCIndex,
							" ERR_NONE and create tunnel");
					connectResult = ERR_NONE;
					// The client path checks the channel's connection and the server path the
					// socket's; both then publish the same winner fields under the lock.
					if (pccTunnel[nPCCIndex].getIMode() == TUNNEL_MODE_CLIENT) {

						if (result.getConnChannel().isConnected()) {
							/* lock each thread */
							synchronized (xstuntConfig) {
								Common.LOG_DEBUG(this.getClass().getName(),
										"Run-PCCThread " + nPCCIndex,
										"set TunnelFD TO TRUE");
								xstuntConfig.setCreatedTunnel(true);
								xstuntConfig.setPAddrPeerIP(result.getPeerAddr());
								xstuntConfig.setPAddrPeerPort(result.getPeerPort());
								xstuntConfig.setISuccessTunnel(nPCCIndex);
								connectChannel = result.getConnChannel();
								// the finished flag is left unset once a tunnel exists
								return;
							}
						} else {
							result.connSocket.close();
						}
					} else {

						if (result.getConnSocket().isConnected()) {
							// lock each thread
							synchronized (xstuntConfig) {

								xstuntConfig.setCreatedTunnel(true);
								xstuntConfig.setPAddrPeerIP(result.getPeerAddr());
								xstuntConfig.setPAddrPeerPort(result.getPeerPort());
								xstuntConfig.setISuccessTunnel(nPCCIndex);
								connectChannel = result.getConnChannel();
								// the finished flag is left unset once a tunnel exists
								return;
							}
						} else {
							result.connSocket.close();
						}
					}

				}

			} catch (InterruptedException e) {

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {

			} finally {
				Common.LOG_DEBUG(this.getClass().getName(),
						"Run-PCCThread " + nPCCIndex, "thread exit");
			}

			// the test is finished
			xstuntConfig.iFlagFinishTest[nPCCIndex] = true;
		}

		public void setRecvRunning(boolean isRecvRunning) {
			this.isRecvRunning = isRecvRunning;
		}

		public boolean isRecvRunning() {
			return isRecvRunning;
		}
	}

	/**
	 * Per-slot settings written by XConnect: role, test-type bit and the control endpoint the
	 * thread connects to.
	 */
	class PCCTunnel {
		private int iMode;
		private int iIndex;
		private int iTestType;
		private int controlPort;
		private String controlIP;

		public int getIMode() {
			return iMode;
		}

		public void setIMode(int mode) {
			iMode = mode;
		}

		public int getIIndex() {
			return iIndex;
		}

		public void setIIndex(int index) {
			iIndex = index;
		}

		public int getITestType() {
			return iTestType;
		}

		public void setITestType(int testType) {
			iTestType = testType;
		}

		public int getControlPort() {
			return controlPort;
		}

		public void setControlPort(int controlPort) {
			this.controlPort = controlPort;
		}

		public String getControlIP() {
			return controlIP;
		}

		public void setControlIP(String controlIP) {
			this.controlIP = controlIP;
		}
	}

	/**
	 * NAT state: XPredict reads the port increment, and XBoot records the server and client
	 * versions and the public address and port. nDone tells XBoot whether to re-record them.
	 */
	class Fingerprint {
		/**
		 * Added to the observed port by XPredict; 0 from the constructor unless changed.
		 */
		private int increment;
		private int portPreserving;
		private int nDone;
		private int nGAddr;
		private int nGPort;
		private int clientVer;
		private int serverVer;
		private String id;

		public Fingerprint() {
			increment = 0;
		}

		public int getClientVer() {
			return clientVer;
		}

		public void setClientVer(int clientVer) {
			this.clientVer = clientVer;
		}

		public int getServerVer() {
			return serverVer;
		}

		public void setServerVer(int serverVer) {
			this.serverVer = serverVer;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public int getIncrement() {
			return increment;
		}

		public void setIncrement(int increment) {
			this.increment = increment;
		}

		public int getPortPreserving() {
			return portPreserving;
		}

		public void setPortPreserving(int portPreserving) {
			this.portPreserving = portPreserving;
		}

		public int getNDone() {
			return nDone;
		}

		public void setNDone(int done) {
			nDone = done;
		}

		public int getNGAddr() {
			return nGAddr;
		}

		public void setNGAddr(int gAddr) {
			nGAddr = gAddr;
		}

		public int getNGPort() {
			return nGPort;
		}

		public void setNGPort(int gPort) {
			nGPort = gPort;
		}
	}

	/**
	 * Result of one probe: the public IP (as an int for intToIpNew) and port the probe server saw,
	 * plus the local address the probing socket used.
	 */
	class Echo {
		private int ip;
		private int port;
		private InetAddress localAddress;

		public Echo(int _ip, int _port) {
			this.localAddress = null;
			this.ip = _ip;
			this.port = _port;
		}

		public int getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port2) {
			port = port2;
		}

		public InetAddress getLocalAddress() {
			return localAddress;
		}

		public void setLocalAddress(InetAddress localAddress) {
			this.localAddress = localAddress;
		}

	}

	class PeerInfo {
		String ipaddr;
		int port;

		public String getIpaddr() {
			return ipaddr;
		}

		public void setIpaddr(String ipaddr) {
			this.ipaddr = ipaddr;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}

	/**
	 * XPredict's output: a result code, the local address to bind, and the predicted public
	 * address.
	 */
	class PredictResult {
		int result;
		InetSocketAddress localAddr;
		InetSocketAddress globalAddr;
		Socket auxSocket;

		public InetSocketAddress getLocalAddr() {
			return localAddr;
		}

		public void setLocalAddr(InetSocketAddress localAddr) {
			this.localAddr = localAddr;
		}

		public InetSocketAddress getGlobalAddr() {
			return globalAddr;
		}

		public void setGlobalAddr(InetSocketAddress globalAddr) {
			this.globalAddr = globalAddr;
		}

		public Socket getAuxSocket() {
			return auxSocket;
		}

		public void setAuxSocket(Socket auxSocket) {
			this.auxSocket = auxSocket;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

	}

	class Msg {
		private int type;
		private String chid;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getChid() {
			return chid;
		}

		public void setChid(String chid) {
			this.chid = chid;
		}
	}

	/**
	 * Returns the tunnel channel published by the winning PCC thread, or null when none has been
	 * published since construction or the last close().
	 */
	public SocketChannel getConnectChannel() {
		return connectChannel;
	}

	/**
	 * Closes the held sockets and channels and clears the fields. If one close throws, the catch
	 * skips the rest, so later resources stay open and no field is cleared.
	 */
	public void close() {
		try {

			if (serverLogSocket != null) {
				serverLogSocket.close();
			}
			if (connectChannel != null) {
				connectChannel.close();
			}
			if (sltSocket != null) {
				sltSocket.close();
			}
			if (tLogChannel != null) {
				tLogChannel.close();
			}
			serverLogSocket = null;
			connectChannel = null;
			sltSocket = null;
			tLogChannel = null;
		} catch (Exception e) {

		}
	}

	/**
	 * The tunnel array starts with null slots that XConnect fills; the fingerprint and server info
	 * objects must exist before XBoot writes into them.
	 */
	public XStunt() {
		pccTunnel = new PCCTunnel[MAX_TEST_COUNT];
		xstuntConfig = new XstuntConfig();
		gClientID = null;
		gClientIP = 0;
		gClientPort = 0;
		gServerVersion = 0;
		gServerIP1 = null;
		gFlagPublicNetwork = 0;
		g_nExitPCCThread = 0;

		serverLogSocket = null;
		connectChannel = null;
		tLogChannel = null;
		testIoHandler = null;
		sltSocket = null;
		fingerprint = new Fingerprint();
		serverInfo = new XStuntServerInfo();
	}

	private int getLocalIpInt(InetAddress localIP) throws UnknownHostException {
		byte[] localIpByte = localIP.getAddress();
		int ret = ((localIpByte[0] & 0xFF) << 24)
				| ((localIpByte[1] & 0xFF) << 16)
				| ((localIpByte[2] & 0xFF) << 8) | (localIpByte[3] & 0xFF);
		return ret;
	}

	/**
	 * Checks that the control server answers: connects to ip1 on the control port, sends
	 * HealthyCheckReq, reads one reply of at most 64 bytes and expects ResponseOK. Returns
	 * ERR_NONE, ERR_RECEIVE or ERR_FAIL; the streams and socket are closed in finally.
	 */
	public static int XServerHealth(String ip1, String ip2, int nSec) {
		Socket ctrlSocket = null;
		InputStream in = null;
		OutputStream out = null;

		byte[] inData = new byte[64];
		byte[] outData;
		int errCode = ERR_NONE;
		int readBytes = 0;

		XStuntMsgData msg = new XStuntMsgData();
		XStuntMsgHandler msgHandler = new XStuntMsgHandler();

		try {
			ctrlSocket = new Socket();

			// nSec is in seconds and bounds both the connect and the read: nSec = 3 gives 3000 ms
			// each.
			ctrlSocket.setSoTimeout(nSec * 1000);
			ctrlSocket.connect(new InetSocketAddress(ip1, ServerCtrlPort),
					nSec * 1000);
			in = ctrlSocket.getInputStream();
			out = ctrlSocket.getOutputStream();

			msg.msgHdr.setType(HealthyCheckReq);
			outData = msgHandler.XEncodeToByte(msg);
			out.write(outData);

			// A single read; a return of 0 is ERR_RECEIVE, and any other count goes straight to
			// XParseFromByte.
			if ((readBytes = in.read(inData)) == 0) {

				Common.LOG_DEBUG("XStunt", "XServerHealth", "Receive OK Fail");
				errCode = ERR_RECEIVE;
			} else {
				msg = msgHandler.XParseFromByte(inData, readBytes);
				if (msg == null) {
					Common.LOG_DEBUG("XStunt", "XServerHealth",
							"XStunt Response Ok error");
					errCode = ERR_RECEIVE;
				} else if (msg.msgHdr.getType() != ResponseOK) {
					Common.LOG_DEBUG("XStunt", "XServerHealth",
							"XStunt Healthcheck Fail");
					errCode = ERR_FAIL;
				} else {
					Common.LOG_DEBUG("XStunt", "XServerHealth",
							"XStunt Healthcheck OK");
				}
			}

		} catch (Exception e) {
			Common.LOG_DEBUG("@", "@", "XhealthServer Error" + e.getMessage());
			e.printStackTrace();
			errCode = ERR_FAIL;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (ctrlSocket != null) {
					ctrlSocket.close();
				}
			} catch (Exception e) {
				Common.LOG_DEBUG("XStunt", "XServerHealth",
						"Failed to release resource");
			}
		}
		return errCode;
	}

}
