/*
 * Message-less checked exception whose type alone identifies the failure.
 */
package com.drarano.mydlink.exception;

public class ResponseNot200Exception extends Exception {
	private static final long serialVersionUID = 1L;
}
