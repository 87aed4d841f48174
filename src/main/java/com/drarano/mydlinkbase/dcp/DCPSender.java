/*
 * A background thread that broadcasts DCP commands. At construction it lists the host's
 * non-loopback IPv4 addresses. Every 200 ms it reads the master listener's command, which has the
 * form "<prefix>,<command>", and sends any command not in the local-only list. send frames the
 * message with a 2-byte length and the destination and source MACs, then sends it from each local
 * address. No command is picked up until setMaster is called.
 */
package com.drarano.mydlinkbase.dcp;

import com.drarano.mydlinkbase.util.Loger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class DCPSender extends Thread {
	private String mac = "";
	private Vector<DCPListener> listenerlist = null;
	/**
	 * Local IPv4 addresses filled in by scanNetworkInterface. send opens one socket per entry.
	 */
	private Vector<InetAddress> netinterface = null;
	private DCPListener master = null;
	private boolean running = false;
	
	public DCPSender(String mac) {
		this.mac = mac;
		listenerlist = new Vector<DCPListener>();
		netinterface = new Vector<InetAddress>();
		scanNetworkInterface();
	}
	
	@Override
	public void run() {
		running = true;
		while(running) {
			if(master != null) {
				// An empty string means nothing is pending. getCommand is expected to return
				// non-null.
				if(!master.getCommand().equals("")) {
					StringTokenizer st = new StringTokenizer(master.getCommand(), ",");
					// A bare "CLS", or text with no comma, is discarded.
					if(master.getCommand().equals("CLS")) {
						master.clearCommand();
						continue;
					} else if(st.countTokens() < 2) {
						master.clearCommand();
						continue;
					}
					// Only the second comma-separated token is used. "1,4;M=a" sends "4;M=a", and
					// any text after a second comma is lost.
					st.nextToken();
					String command = st.nextToken();
					if(command.equals("CLS")) {
						master.clearCommand();
					} else if(command.equals("START DLDP") || 
							command.equals("STOP DLDP") || 
							command.equals("CHECK INT") || 
							command.equals("START LINK") || 
							command.equals("START HTTP") || 
							command.equals("CHECK DLDP") ||
							command.equals("START UTF8") ||
							command.equals("STOP UTF8")) {
						// these commands are not broadcast
					} else {
						send(command);
					}
					master.clearCommand();
				}
				// This also runs when the command was empty, so the master's command is cleared on
				// every poll.
				master.clearCommand();
			}
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void finish() {
		running = false;
	}
	
	public void send(String message) {
		try {
			if(message != null) {
				DCPMessage msg = DCPMessage.setMessage(message);
				if(msg != null) {
					// The bytes use the platform default charset, and len counts those bytes.
					byte[] content = msg.encodeMessage().getBytes();
					int len = content.length;
					byte[] sendbuf = new byte[len + 14];

					// The length goes in two big-endian bytes, so 300 gives 0x01 and 0x2C.
					sendbuf[0] = (byte) ((len / 256) & 0xff);
					sendbuf[1] = (byte) (len & 0xff);

					// The destination MAC comes from the message's M parameter, and the source MAC
					// is this sender's own.
					String sd_mac = msg.get("M");
					byte[] d_mac = DCPTool.MACString2Bytes(sd_mac);
					byte[] s_mac = DCPTool.MACString2Bytes(mac);
					System.arraycopy(d_mac, 0, sendbuf, 2, 6);
					System.arraycopy(s_mac, 0, sendbuf, 8, 6);

					System.arraycopy(content, 0, sendbuf, 14, content.length);
					String hostname = DCPTool.setting("dcp_host", "255.255.255.255");
					for (int i = 0; i < netinterface.size(); i++) {
						try {
							// Each address gets its own socket, bound to "dcp_local_port" (default
							// 7859) and closed after one send. A failure on one address is
							// printed, and the remaining addresses are still tried.
							DatagramSocket sock = new DatagramSocket(Integer.parseInt(DCPTool.setting("dcp_local_port", "7859")),
									netinterface.elementAt(i));
							InetAddress iaddr = InetAddress.getByName(hostname);
							DatagramPacket packet = new DatagramPacket(sendbuf,
									sendbuf.length, iaddr, Integer.parseInt(DCPTool.setting("dcp_port", "5978")));
							sock.send(packet);
							sock.close();
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch(NullPointerException e) {
			Loger.d(e.getMessage());
		}
	}
	
	public void setMaster(DCPListener listener) {
		master = listener;
	}
	
	public void addDCPListener(DCPListener l) {
		listenerlist.add(l);
	}

	public void removeDCPListener(DCPListener l) {
		listenerlist.remove(l);
	}
	
	public void scanNetworkInterface() {
		try {
			// The list is cleared first, so calling this again refreshes it rather than adding to
			// it.
			netinterface.clear();
			Enumeration<NetworkInterface> nets = NetworkInterface
					.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netint
						.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					// keep IPv4 addresses other than loopback
					StringTokenizer st = new StringTokenizer(inetAddress
							.getHostAddress(), ".");
					if (st.countTokens() == 4) {
						if (!inetAddress.getHostAddress().equals("127.0.0.1")) {
							netinterface.add(inetAddress);
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return;
	}
}
