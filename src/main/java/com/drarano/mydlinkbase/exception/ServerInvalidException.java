/*
 * Checked exception whose message login forwards to its handler as message 111.
 */
package com.drarano.mydlinkbase.exception;

public class ServerInvalidException extends Exception{

	private static final long serialVersionUID = 6023408400385828922L;

	public ServerInvalidException() {
		super();
	}

	public ServerInvalidException(String msg) {
		super(msg);
	}
}
