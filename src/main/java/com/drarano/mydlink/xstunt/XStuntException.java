/*
 * Unchecked exception that keeps the caught exception as its cause and the caller's context string
 * as its message, and passes the log stream to logException when it is built.
 */
package com.drarano.mydlink.xstunt;

import java.io.DataOutputStream;

public class XStuntException extends RuntimeException {

	private static final long serialVersionUID = -2490096159355158340L;

	private int logException(DataOutputStream logOutputStream, String inputString) {
		return 0;
	}

	public XStuntException(DataOutputStream logOutputStream, Exception e, String inputString) {
		super(inputString, e);
		logException(logOutputStream, inputString);
	}

}
