/*
 * Holds server details parsed from a fixed-layout binary block: a 32-byte channel id, two IPv4
 * addresses sent as ints, and eight 16-bit ports. readFromSocket fills every field in wire order
 * from a DataInputStream and logs each group. The getters and setters then expose or override the
 * values. The string fields stay null and the ports zero until they are set or read.
 */
package com.drarano.mydlink.xstunt;

import com.drarano.mydlink.util.Common;

import java.io.DataInputStream;
import java.io.IOException;

public class XStuntServerInfo {
	private String serverChId = null;
	private String serverIp1 = null;
	private String serverIp2 = null;
	/**
	 * When filled by readFromSocket, each port is in the range 0 to 65535.
	 */
	private int serverPort1;
	private int serverPort2;
	private int serverPort3;
	private int serverPort4;
	private int serverPort5;
	private int serverPort6;
	private int serverPort7;
	private int serverPort8;

	public String getServerChId() {
		return serverChId;
	}
	public void setServerChId(String serverChId) {
		this.serverChId = serverChId;

	}
	public String getServerIp1() {
		return serverIp1;
	}
	public void setServerIp1(String serverIp1) {
		this.serverIp1 = serverIp1;
	}
	public String getServerIp2() {
		return serverIp2;
	}
	public void setServerIp2(String serverIp2) {
		this.serverIp2 = serverIp2;
	}
	public int getServerPort1() {
		return serverPort1;
	}
	public void setServerPort1(int _serverPort1) {
		this.serverPort1 = _serverPort1;
	}
	public int getServerPort2() {
		return serverPort2;
	}
	public void setServerPort2(int _serverPort2) {
		this.serverPort2 = _serverPort2;
	}
	public int getServerPort3() {
		return serverPort3;
	}
	public void setServerPort3(int _serverPort3) {
		this.serverPort3 = _serverPort3;
	}
	public int getServerPort4() {
		return serverPort4;
	}
	public void setServerPort4(int _serverPort4) {
		this.serverPort4 = _serverPort4;
	}
	public int getServerPort5() {
		return serverPort5;
	}
	public void setServerPort5(int _serverPort5) {
		this.serverPort5 = _serverPort5;
	}
	public int getServerPort6() {
		return serverPort6;
	}
	public void setServerPort6(int _serverPort6) {
		this.serverPort6 = _serverPort6;
	}
	public int getServerPort7() {
		return serverPort7;
	}
	public void setServerPort7(int _serverPort7) {
		this.serverPort7 = _serverPort7;
	}
	public int getServerPort8() {
		return serverPort8;
	}
	public void setServerPort8(int _serverPort8) {
		this.serverPort8 = _serverPort8;
	}


	/**
	 * Consumes exactly 56 bytes: 32 for the id, 4 for each of the two IPs, and 2 for each of the
	 * eight ports. If the stream ends partway, an EOFException is thrown after the earlier fields
	 * have already been overwritten.
	 */
	public int readFromSocket(DataInputStream in) throws IOException  {

		byte[] bServerChId = new byte[32];
		in.readFully(bServerChId, 0, 32);
		// Uses the platform default charset, and any padding bytes are not trimmed from the id.
		serverChId = new String(bServerChId);
		Common.LOG_DEBUG(this.getClass().getName(), "XInit", "Server ChId=" + serverChId);

		// readInt reads big-endian, so the first byte on the wire is the most significant.
		int nIp1 = in.readInt();
		int nIp2 = in.readInt();

		serverIp1 = Common.intToIp(nIp1);
		serverIp2 = Common.intToIp(nIp2);
		Common.LOG_DEBUG(this.getClass().getName(), "XInit", "Server Ip1=" + serverIp1 + ", Server Ip2=" + serverIp2);

		// readUnsignedShort keeps ports unsigned, so the bytes 0xFF 0xFF give 65535 rather than
		// -1.
		serverPort1 = in.readUnsignedShort();
		serverPort2 = in.readUnsignedShort();
		serverPort3 = in.readUnsignedShort();
		serverPort4 = in.readUnsignedShort();
		serverPort5 = in.readUnsignedShort();
		serverPort6 = in.readUnsignedShort();
		serverPort7 = in.readUnsignedShort();
		serverPort8 = in.readUnsignedShort();

		Common.LOG_DEBUG(this.getClass().getName(), "XInit", "Server Port=[" + serverPort1 + "],[" + serverPort2  + "],[" + serverPort3  + "],[" + serverPort4 + "],[" +
				+ serverPort5 + "],[" + serverPort6  + "],[" + serverPort7  + "],[" + serverPort8 + "]");
		// Always returns 0, and failures are reported only through IOException.
		return 0;
	}
}
