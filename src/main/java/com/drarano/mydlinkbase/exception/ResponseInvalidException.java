/*
 * Checked exception carrying an optional message; login reports it as SignIn_Login_Fail_1.
 */
package com.drarano.mydlinkbase.exception;

public class ResponseInvalidException extends Exception{

	
	private static final long serialVersionUID = 1119103217639193916L;

	public ResponseInvalidException() {
		super();
	}

	public ResponseInvalidException(String msg) {
		super(msg);
	}
}
