/*
 * Checked exception with an optional message; constructors forward directly to Exception
 * unchanged.
 */
package com.drarano.mydlinkbase.exception;

public class TimestampErrorException extends Exception{

	private static final long serialVersionUID = 3826467204213768437L;

	public TimestampErrorException() {
		super();
	}

	public TimestampErrorException(String msg) {
		super(msg);
	}
}
