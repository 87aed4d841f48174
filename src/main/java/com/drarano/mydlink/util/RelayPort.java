package com.drarano.mydlink.util;

/** The two ports a relay server is tried on, in order. */
public class RelayPort {
	private final int port1;
	private final int port2;

	public RelayPort(int port1, int port2) {
		this.port1 = port1;
		this.port2 = port2;
	}

	public int getPort1() {
		return port1;
	}

	public int getPort2() {
		return port2;
	}
}
