/*
 * Checked exception carrying an optional message; login reports it as SignIn_Login_Fail_2.
 */
package com.drarano.mydlinkbase.exception;

public class NoUserAccessTokenException extends Exception{

	private static final long serialVersionUID = -1186968721829043274L;

	public NoUserAccessTokenException() {
		super();
	}

	public NoUserAccessTokenException(String msg) {
		super(msg);
	}
}
