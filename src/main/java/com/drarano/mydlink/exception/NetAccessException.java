/*
 * Checked exception, created either empty or with a detail message.
 */
package com.drarano.mydlink.exception;

public class NetAccessException extends Exception {

	public NetAccessException() {
		super();
	}

	public NetAccessException(String detailMessage) {
		super(detailMessage);
	}
}
