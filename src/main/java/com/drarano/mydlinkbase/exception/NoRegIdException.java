/*
 * Checked exception with optional message; both constructors simply delegate to Exception.
 */
package com.drarano.mydlinkbase.exception;

public class NoRegIdException extends Exception{

	private static final long serialVersionUID = 4362671532577865234L;

	public NoRegIdException() {
		super();
	}

	public NoRegIdException(String msg) {
		super(msg);
	}
}
