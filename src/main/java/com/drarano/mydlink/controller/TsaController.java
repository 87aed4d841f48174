package com.drarano.mydlink.controller;

import com.drarano.mydlink.util.RelayPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Tunnel agent of the old live view. One agent works at a time (available/setState_idle). A
 * session (bid) is reached through the relay server on one of the RelayPort ports: every
 * connection to the session's local port is carried by its own relay connection, which names the
 * peer (did) and session (bid) in its first line. No XStunt path: the xstunt package is not built.
 */
public class TsaController {
	private static boolean busy = false;
	private String[] servers;
	private ServerSocket local;
	private volatile boolean recvClosed = false;

	public static synchronized boolean available() {
		return !busy;
	}

	public static synchronized void setState_idle() {
		busy = false;
	}

	public int tsa_input(String server1, String server2, String selfId, RelayPort relayPort) {
		synchronized (TsaController.class) {
			busy = true;
		}
		servers = new String[] {server1, server2};
		return 0;
	}

	public void tsa_client_connect(final String did, final String bid, final RelayPort relayPort) {
		try {
			Socket probe = openRelay(did, bid, relayPort);
			probe.close();
			local = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket app = local.accept();
						Socket relay = openRelay(did, bid, relayPort);
						pipe(app.getInputStream(), relay.getOutputStream(), app, relay);
						pipe(relay.getInputStream(), app.getOutputStream(), app, relay);
					}
				} catch (IOException e) {
					recvClosed = true;
				}
			}
		}.start();
	}

	/** "1,localPort" once the relay is set up (1 = relay), "1,-1" when no relay server answered. */
	public String tsa_get_result(String bid) {
		return "1," + (local == null ? -1 : local.getLocalPort());
	}

	/** -1 once the tunnel is down: its local port closed or the relay took no more connections. */
	public int isTunnelRecvClose(String bid) {
		return recvClosed ? -1 : 0;
	}

	public void tsa_stop(String bid) {
		try {
			if (local != null) {
				local.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void tsa_terminate() {
		setState_idle();
	}

	private Socket openRelay(String did, String bid, RelayPort relayPort) throws IOException {
		IOException last = new IOException("no relay server");
		for (String host : servers) {
			for (int port : new int[] {relayPort.getPort1(), relayPort.getPort2()}) {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), 5000);
					s.getOutputStream().write((did + "," + bid + "\r\n").getBytes("US-ASCII"));
					return s;
				} catch (IOException e) {
					last = e;
				}
			}
		}
		throw last;
	}

	private void pipe(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
		new Thread() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
				} catch (IOException e) {
					// one side closed
				}
				try {
					a.close();
					b.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}.start();
	}
}
