/*
 * Checked exception that may carry a detail message; callers must catch or declare it.
 */
package com.drarano.mydlink.exception;

public class MaxConnException extends Exception {

	public MaxConnException() {
		super();
	}

	public MaxConnException(String detailMessage) {
		super(detailMessage);
	}
}
