/*
 * Message-less checked exception; only its type tells callers what failed.
 */
package com.drarano.mydlink.exception;

public class Response401Exception extends Exception {
	private static final long serialVersionUID = 1L;
}
