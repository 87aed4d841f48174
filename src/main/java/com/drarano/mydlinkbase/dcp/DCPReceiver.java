/*
 * A background thread that listens on the UDP port from the setting "dcp_reply_port" (default
 * 5978). It keeps packets sent to this MAC or to the broadcast MAC, drops those sent from this
 * MAC, parses each into a DCPMessage and hands it as a DCPEvent to every registered listener.
 * finish closes the socket and clears the loop flag.
 */
package com.drarano.mydlinkbase.dcp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

public class DCPReceiver extends Thread {
	private String mac = "";
	private Vector<DCPListener> listenerlist = null;
	private DatagramSocket socket = null;
	private boolean running = false;
	
	public DCPReceiver(String mac) {
		this.mac = mac;
		listenerlist = new Vector<DCPListener>();
	}
	
	public void addDCPListener(DCPListener l) {
		listenerlist.add(l);
	}

	@Override
	public void run() {
		try {
			int port = Integer.parseInt(DCPTool.setting("dcp_reply_port", "5978"));
			socket = new DatagramSocket(port);
			socket.setBroadcast(true);
			socket.setReuseAddress(true);
			running = true;
			while (running) {
				// A fresh 1500-byte buffer is used for each packet. receive truncates longer
				// datagrams to fit.
				byte buf[] = new byte[1500];
				DatagramPacket recvpkt = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(recvpkt);
				} catch (IOException e) {
				}

				// header: 2 bytes length, 6 bytes destination MAC, 6 bytes source MAC
				byte[] s_mac = new byte[6];
				byte[] d_mac = new byte[6];

				System.arraycopy(buf, 2, d_mac, 0, 6);
				System.arraycopy(buf, 8, s_mac, 0, 6);
				String ss_mac = DCPTool.MACBytes2String(s_mac).toLowerCase();
				String sd_mac = DCPTool.MACBytes2String(d_mac).toLowerCase();
				// Dropping packets whose source is our own MAC discards our own broadcasts. Both
				// MAC comparisons ignore case.
				if (recvpkt.getLength() >= 14 && !ss_mac.equals(mac.toLowerCase())
						&& (sd_mac.equals(mac.toLowerCase()) || sd_mac
								.toUpperCase().equals("FF:FF:FF:FF:FF:FF"))) {

					// Moves the payload after the 14-byte header to the start of buf, then keeps
					// its first length-minus-14 characters.
					System.arraycopy(buf, 14, buf, 0, recvpkt.getLength() - 14);
					String str = new String(buf).substring(0, recvpkt.getLength() - 14);
					DCPMessage msg = DCPMessage.parse(str);
					if(msg != null) {
						DCPEvent e = new DCPEvent(msg);
						// Listeners run on this thread in the order they were added, and their
						// return values are ignored.
						for (int i = 0; i < listenerlist.size(); i++) {
							(listenerlist.elementAt(i)).receive(e);
						}
					}
				}
				sleep(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}		    
		}
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, so the loop can reach its running check.
	 */
	public void finish() {
		if (socket != null) {
			socket.close();
		}		    
		running = false;
	}
}
