/*
 * Checked exception carrying an optional message; login reports it as SignIn_Login_Fail_2.
 */
package com.drarano.mydlinkbase.exception;

public class UserInvalidException extends Exception{

	private static final long serialVersionUID = 8350718797053588316L;

	public UserInvalidException() {
		super();
	}

	public UserInvalidException(String msg) {
		super(msg);
	}
}
