/*
 * Checked exception with an optional message; constructors forward directly to Exception.
 */
package com.drarano.mydlinkbase.exception;

public class NoAppAccessTokenException extends Exception{

	private static final long serialVersionUID = 6130229500705679884L;

	public NoAppAccessTokenException() {
		super();
	}

	public NoAppAccessTokenException(String msg) {
		super(msg);
	}
}
