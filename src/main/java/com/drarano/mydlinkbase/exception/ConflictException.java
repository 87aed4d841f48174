/*
 * Checked exception with optional message; both constructors just pass through to Exception.
 */
package com.drarano.mydlinkbase.exception;

public class ConflictException extends Exception{
	
	private static final long serialVersionUID = -8361650013331344472L;

	public ConflictException() {
		super();
	}

	public ConflictException(String msg) {
		super(msg);
	}
}
