/*
 * Checked exception with an optional message; both constructors simply pass straight through to
 * Exception.
 */
package com.drarano.mydlinkbase.exception;

public class UserAccessTokenInvalidException extends Exception{

	private static final long serialVersionUID = -7330034700351535839L;

	public UserAccessTokenInvalidException() {
		super();
	}

	public UserAccessTokenInvalidException(String msg) {
		super(msg);
	}
}
