package com.drarano.mydlinkbase.entity;

/** A PPPoE network set-up for a LAN device, as the DCP command that carries it. */
public class PPPoEInfo {
	private final String command;

	public PPPoEInfo(String command) {
		this.command = command;
	}

	public String getPPPoESetupCommand() {
		return command;
	}
}
