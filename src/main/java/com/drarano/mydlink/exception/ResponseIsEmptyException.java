/*
 * Checked exception with no message; callers distinguish it only by type.
 */
package com.drarano.mydlink.exception;

public class ResponseIsEmptyException extends Exception {
	private static final long serialVersionUID = 1L;
}
