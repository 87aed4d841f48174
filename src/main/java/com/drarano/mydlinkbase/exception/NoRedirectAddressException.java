/*
 * Checked exception carrying an optional message; login reports it as SignIn_Login_Fail_3.
 */
package com.drarano.mydlinkbase.exception;

public class NoRedirectAddressException extends Exception{

	private static final long serialVersionUID = -3171200922734158061L;

	public NoRedirectAddressException() {
		super();
	}

	public NoRedirectAddressException(String msg) {
		super(msg);
	}
}
