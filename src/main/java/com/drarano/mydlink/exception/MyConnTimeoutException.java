/*
 * Checked exception that adds nothing to Exception beyond a serial version and the two standard
 * constructors.
 */
package com.drarano.mydlink.exception;

public class MyConnTimeoutException extends Exception{

	private static final long serialVersionUID = -6030942588922839727L;
	
	public MyConnTimeoutException() {
		super();
	}

	public MyConnTimeoutException(String detailMessage) {
		super(detailMessage);
	}

}
