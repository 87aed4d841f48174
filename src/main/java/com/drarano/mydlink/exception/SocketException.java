/*
 * Checked exception, not java.net.SocketException, so IOException handlers never catch it.
 */
package com.drarano.mydlink.exception;

public class SocketException extends Exception {
	private static final long serialVersionUID = 1L;
}
