package com.drarano.mydlinkbase.entity;

/** A static-IP network set-up for a LAN device, as the DCP command that carries it. */
public class StaticIPInfo {
	private final String command;

	public StaticIPInfo(String command) {
		this.command = command;
	}

	public String getStaticIPSetupCommand() {
		return command;
	}
}
